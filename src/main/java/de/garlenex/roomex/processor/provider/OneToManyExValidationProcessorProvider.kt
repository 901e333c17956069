/*
 * KSP entry point for the validator that checks properties carrying the OneToManyEx relation
 * annotation.
 */
package de.garlenex.roomex.processor.provider

import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import de.garlenex.roomex.processor.relation.OneToManyExValidationProcessor

class OneToManyExValidationProcessorProvider : SymbolProcessorProvider {

    /**
     * Builds a new validator per call and hands over the environment's code generator, logger and
     * options unchanged.
     */
    override fun create(environment: SymbolProcessorEnvironment): SymbolProcessor {
        return OneToManyExValidationProcessor(
            codeGenerator = environment.codeGenerator,
            logger = environment.logger,
            options = environment.options
        )
    }
}
