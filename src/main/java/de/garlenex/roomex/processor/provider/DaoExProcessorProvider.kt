/*
 * KSP entry point that builds a DaoExProcessor from the compilation environment.
 */
package de.garlenex.roomex.processor.provider

import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import de.garlenex.roomex.processor.DaoExProcessor

class DaoExProcessorProvider : SymbolProcessorProvider {

    /**
     * Passes the environment's code generator, logger and options through unchanged, and each call
     * creates a new processor.
     */
    override fun create(environment: SymbolProcessorEnvironment): SymbolProcessor {
        return DaoExProcessor(
            codeGenerator = environment.codeGenerator,
            logger = environment.logger,
            options = environment.options
        )
    }
}
