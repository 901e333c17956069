package de.garlenex.roomex.processor

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Query
import com.google.devtools.ksp.getClassDeclarationByName
import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSDeclaration
import com.google.devtools.ksp.symbol.KSType
import de.garlenex.roomex.processor.helper.DaoUtils

/**
 * Visits Query-annotated symbols, but first fills the shared lookup maps in ResolvedSymbols.
 */
class CollectorProcessor(
    codeGenerator: CodeGenerator,
    logger: KSPLogger,
    options: Map<String, String>
) : AbstractProcessor(
    codeGenerator,
    logger,
    options
) {
    override val annotationClass: Class<Query> = Query::class.java

    /**
     * The maps are filled before super.runVisitor, so they are complete before any visitor runs.
     * putAll overwrites keys that are already present, so an entity seen again gets an empty
     * relation map.
     */
    override fun runVisitor(validSymbols: List<KSDeclaration>): List<KSDeclaration> {
        // KSP2 invalidates the symbols of a round once it ends, so what earlier rounds of this run
        // collected is carried on under this round's symbols, found again by name.
        ResolvedSymbols.allEntitiesWithRelations = collectedEntities
            .associate { (name, relations) -> current(name).asStarProjectedType() to relations }.toMutableMap()
        ResolvedSymbols.allDaoWithEntity = collectedDaos
            .associate { (dao, entity) -> current(dao) to current(entity).asStarProjectedType() }.toMutableMap()
        ResolvedSymbols.entityInterfaceMapping.clear()
        ResolvedSymbols.allEntitiesWithRelations.putAll(fetchAllEntities())
        ResolvedSymbols.allDaoWithEntity.putAll(fetchAllDaosWithEntity())
        collectedEntities = ResolvedSymbols.allEntitiesWithRelations.map { it.key.declaration.qualifiedName!!.asString() to it.value }
        collectedDaos = ResolvedSymbols.allDaoWithEntity
            .map { it.key.qualifiedName!!.asString() to it.value.declaration.qualifiedName!!.asString() }

        return super.runVisitor(validSymbols)
    }

    /**
     * Mutable state in the companion, shared by every instance of this processor.
     */
    companion object ResolvedSymbols {
        /**
         * {"User" (KSType), All Entities with: {"allRelationMarked?")}}, e.g.:
         *      { "users": false,
         *        "sessions": true,
         *        "lobbies": true }
         */
        var allEntitiesWithRelations = mutableMapOf<KSType, MutableMap<String, Boolean>>()
        /** {"UserDao" (KSDeclaration), "User" (KSType)} */
        var allDaoWithEntity = mutableMapOf<KSDeclaration, KSType>()

        /** {Real type (value) is implemented by Base type (key)} e.g. {<com.example.User> : <User>} where User is annotated
         * with @Entity e.g.: "data class SampleUser": "User")
         */
        var entityInterfaceMapping = mutableMapOf<KSType, KSType>()
    }

    private var collectedEntities = listOf<Pair<String, MutableMap<String, Boolean>>>()
    private var collectedDaos = listOf<Pair<String, String>>()

    private fun current(name: String): KSClassDeclaration = resolver.getClassDeclarationByName(name)!!

    private fun fetchAllDaosWithEntity(): Map<KSDeclaration, KSType> {
        val annotationName = Dao::class.java.name
        val map = mutableMapOf<KSDeclaration, KSType>()
        // Only class declarations are kept. Other symbols carrying Dao are skipped.
        for (dao in resolver.getSymbolsWithAnnotation(annotationName)
            .filterIsInstance<KSClassDeclaration>()
            .toList())
            map[dao] = DaoUtils.fetchEntityForDao(dao)
        return map
    }

    private fun fetchAllEntities(): Map<KSType, MutableMap<String, Boolean>> {
        val annotationName = Entity::class.java.name
        // Keyed by the star-projected type, so a generic entity yields one key. Each entity starts
        // with an empty relation map.
        return resolver.getSymbolsWithAnnotation(annotationName)
            .filterIsInstance<KSClassDeclaration>()
            .associate { it.asStarProjectedType() to mutableMapOf<String, Boolean>() }
    }
}
