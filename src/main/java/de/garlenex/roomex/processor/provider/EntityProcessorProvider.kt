/*
 * KSP entry point that builds an EntityProcessor from the compilation environment.
 */
package de.garlenex.roomex.processor.provider

import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import de.garlenex.roomex.processor.EntityProcessor

class EntityProcessorProvider : SymbolProcessorProvider {

    /**
     * Forwards the code generator, logger and options as they are, and returns a new processor on
     * every call.
     */
    override fun create(environment: SymbolProcessorEnvironment): SymbolProcessor {
        return EntityProcessor(
            codeGenerator = environment.codeGenerator,
            logger = environment.logger,
            options = environment.options
        )
    }
}
