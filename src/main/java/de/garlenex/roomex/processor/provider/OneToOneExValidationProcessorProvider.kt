/*
 * KSP entry point for the validator that checks properties carrying the OneToOneEx relation
 * annotation.
 */
package de.garlenex.roomex.processor.provider

import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import de.garlenex.roomex.processor.relation.OneToOneExValidationProcessor

class OneToOneExValidationProcessorProvider : SymbolProcessorProvider {

    /**
     * Creates a fresh validator on every call and forwards the environment's code generator,
     * logger and options as they are.
     */
    override fun create(environment: SymbolProcessorEnvironment): SymbolProcessor {
        return OneToOneExValidationProcessor(
            codeGenerator = environment.codeGenerator,
            logger = environment.logger,
            options = environment.options
        )
    }
}
