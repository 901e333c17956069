/*
 * KSP entry point that builds an AutoDaoProcessor from the compilation environment.
 */
package de.garlenex.roomex.processor.provider

import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import de.garlenex.roomex.processor.AutoDaoProcessor

class AutoDaoProcessorProvider : SymbolProcessorProvider {

    /**
     * Forwards the environment's code generator, logger and options unchanged, and each call
     * returns a new processor instance.
     */
    override fun create(environment: SymbolProcessorEnvironment): SymbolProcessor {
        return AutoDaoProcessor(
            codeGenerator = environment.codeGenerator,
            logger = environment.logger,
            options = environment.options
        )
    }
}
