/*
 * Checks that ServiceLoader finds exactly nine processor providers in a fixed order. The collector
 * comes first, then entity and relation validation, then DAO generation, and the database last.
 */
package de.garlenex.roomex.processor

import com.google.devtools.ksp.processing.SymbolProcessorProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.ServiceLoader

class ProviderRegistrationTest {

    @Test
    fun `KSP finds the nine providers, the collector first and the database last`() {
        assertEquals(
            listOf("Collector", "Entity", "OneToOneExValidation", "OneToManyExValidation", "ManyToOneExValidation",
                "ManyToManyExValidation", "AutoDao", "DaoEx", "RoomExDb").map { it + "ProcessorProvider" },
            ServiceLoader.load(SymbolProcessorProvider::class.java).map { it.javaClass.simpleName })
    }
}
