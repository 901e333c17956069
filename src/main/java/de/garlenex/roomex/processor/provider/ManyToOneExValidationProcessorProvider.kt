/*
 * KSP entry point for the validator that checks properties carrying the ManyToOneEx relation
 * annotation.
 */
package de.garlenex.roomex.processor.provider

import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import de.garlenex.roomex.processor.relation.ManyToOneExValidationProcessor

class ManyToOneExValidationProcessorProvider : SymbolProcessorProvider {

    /**
     * Creates a fresh validator on each call and passes in the environment's code generator,
     * logger and options without changes.
     */
    override fun create(environment: SymbolProcessorEnvironment): SymbolProcessor {
        return ManyToOneExValidationProcessor(
            codeGenerator = environment.codeGenerator,
            logger = environment.logger,
            options = environment.options
        )
    }
}
