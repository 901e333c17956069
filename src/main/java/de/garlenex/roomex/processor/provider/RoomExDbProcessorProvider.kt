/*
 * KSP entry point that builds a RoomExDbProcessor from the compilation environment.
 */
package de.garlenex.roomex.processor.provider

import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import de.garlenex.roomex.processor.RoomExDbProcessor

class RoomExDbProcessorProvider : SymbolProcessorProvider {

    /**
     * Forwards the environment's code generator, logger and options unchanged, and returns a new
     * processor on every call.
     */
    override fun create(environment: SymbolProcessorEnvironment): SymbolProcessor {
        return RoomExDbProcessor(
            codeGenerator = environment.codeGenerator,
            logger = environment.logger,
            options = environment.options
        )
    }
}
