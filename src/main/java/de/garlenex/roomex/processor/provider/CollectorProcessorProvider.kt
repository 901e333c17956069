/*
 * KSP entry point that turns the compilation environment into a CollectorProcessor.
 */
package de.garlenex.roomex.processor.provider

import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import de.garlenex.roomex.processor.CollectorProcessor

class CollectorProcessorProvider : SymbolProcessorProvider {

    /**
     * Hands over the code generator, logger and processor options as named arguments, and builds a
     * new CollectorProcessor on every call.
     */
    override fun create(environment: SymbolProcessorEnvironment): SymbolProcessor {
        return CollectorProcessor(
            codeGenerator = environment.codeGenerator,
            logger = environment.logger,
            options = environment.options
        )
    }
}
