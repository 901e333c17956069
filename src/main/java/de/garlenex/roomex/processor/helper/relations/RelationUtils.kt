package de.garlenex.roomex.processor.helper.relations

import androidx.room.Entity
import com.google.devtools.ksp.getAllSuperTypes
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import com.google.devtools.ksp.symbol.KSType
import de.garlenex.roomex.processor.Constants
import de.garlenex.roomex.processor.extensions.kotlinpoet.resolveTypeName
import de.garlenex.roomex.processor.extensions.ksp.fetchAnnotationArgValue
import de.garlenex.roomex.processor.extensions.ksp.fetchArgValue
import de.garlenex.roomex.processor.extensions.ksp.isAnnotationPresent
import de.garlenex.roomex.processor.extensions.ksp.resolveName
import de.garlenex.roomex.storage.model.RoomExEntity

/**
 * Utils for Relations
 */
object RelationUtils {

    /**
     * Fetches the entity type ([KSType]) of a property
     */
    internal fun fetchEntityTypeForProperty(
        property: KSPropertyDeclaration,
        allEntities: Collection<KSType>,
        cachedInterfaceMapping: MutableMap<KSType, KSType>
    ): Pair<KSType?, KSType?> {
        // Check for entity arg usage on annotation
        var entityType: KSType? = fetchValueEntityClassArg(property)
        // An explicit entityKClass takes priority. The first element is null because no property
        // type was used to find the entity.
        if (entityType != null) return Pair(null, entityType)

        var resolvedPropertyType = property.type.resolve()

        // If there's just one type-argument check for type usage
        if (resolvedPropertyType.arguments.size == 1) {
            // A single type argument is unwrapped, so List<Address> becomes Address. Types with
            // other argument counts are matched as they stand.
            resolvedPropertyType = resolvedPropertyType.arguments.first().type!!.resolve()
        }

        // Check for pure type usage first before doing the inheritance check
        entityType = cachedInterfaceMapping[resolvedPropertyType]
        // The cache maps a property type to its entity and is shared across calls.
        if (entityType != null) return Pair(resolvedPropertyType, entityType)

        // Check if property type is annotated with @Entity
        if (resolvedPropertyType.declaration.isAnnotationPresent(Entity::class)) {
            return Pair(resolvedPropertyType, resolvedPropertyType)
        }

        // As a last ditch effort at this point try to check relations by inheritance check
        entityType = fetchEntityClassByInheritanceCheck(resolvedPropertyType, allEntities)
        if (entityType != null) {
            // Only results of the inheritance check are cached.
            cachedInterfaceMapping[resolvedPropertyType] = entityType
            return Pair(resolvedPropertyType, entityType)
        }

        // Both elements are null when no entity could be found.
        return Pair(null, null)
    }

    /**
     * Fetches the value for "entityKClass" from [property] if available
     */
    private fun fetchValueEntityClassArg(property: KSPropertyDeclaration): KSType? {
        // first throws if the property carries none of the relationship annotations.
        val annotation =
            property.annotations.first { Constants.Annotations.Relations.relationshipAnnotations.values.contains(it.resolveName()) }
        val argChildEntityType =
            annotation.fetchArgValue(Constants.Annotations.Relations.Arguments.ENTITY_CLASS) as KSType?
        if (argChildEntityType?.resolveTypeName().toString() != RoomExEntity::class.qualifiedName.toString())
            return argChildEntityType
        return null
    }

    /**
     * Fetches the entity class by doing an inheritance check by checking if there one of the given [allEntities] has
     * [propertyType] as a supertype
     */
    private fun fetchEntityClassByInheritanceCheck(
        propertyType: KSType,
        allEntities: Collection<KSType>
    ): KSType? {
        // Check relation by inheritance
        val propName = propertyType.resolveTypeName().toString()
        // The set, together with the break after the first matching supertype, counts each entity
        // once.
        val foundTypes = mutableSetOf<KSType>()
        allEntities.forEach { entity ->
            for (type in (entity.declaration as KSClassDeclaration).getAllSuperTypes()) {
                if (type.resolveTypeName().toString() == propName) {
                    foundTypes.add(entity)
                    break
                }
            }
        }
        // Two entities sharing this supertype make the relation ambiguous. The exception extends
        // Throwable, so a catch for Exception does not catch it.
        if (foundTypes.size > 1) {
            throw MultipleTypeUsageException("Type `${propertyType.declaration.resolveName()}` is used in multiple relations: ${foundTypes.joinToString { it.declaration.resolveName() }}")
        }
        return foundTypes.firstOrNull()
    }

    private class MultipleTypeUsageException(message: String) : Throwable(message)

    /**
     * Fetches the table name [String] for a relation between the [sourceEntity] and the [targetEntity] by the given
     * [sourceProperty] and optionally the [mappedWith] parameter
     */
    fun fetchRelationTableName(
        sourceEntity: KSClassDeclaration,
        targetEntity: KSClassDeclaration,
        sourceProperty: KSPropertyDeclaration,
        mappedWith: String = ""
    ): String {
        // Check if we can use our standard naming template
        return if (mappedWith.isBlank()) {
            "rel_${fetchEntityTableName(sourceEntity)}_${fetchPropertyName(sourceProperty)}_${
                fetchEntityTableName(targetEntity)
            }"
        } else {
            // If we are using the mapped-with we do it the other way round, so child first, and name the
            // owner's property as its side does (a mappedWith naming no relation property is left to the validators)
            val ownerProperty = targetEntity.getAllProperties().firstOrNull {
                it.simpleName.asString() == mappedWith && it.isAnnotationPresent(*Constants.Annotations.Relations.relationshipAnnotations.keys.toTypedArray())
            }
            "rel_${fetchEntityTableName(targetEntity)}_${ownerProperty?.let(::fetchPropertyName) ?: mappedWith}_${fetchEntityTableName(sourceEntity)}"
        }
    }

    /**
     * Fetches the table name for the given [entityClass]
     */
    fun fetchEntityTableName(entityClass: KSClassDeclaration): String {
        val tableNameInAnnotationArgValue = (entityClass.fetchAnnotationArgValue(Entity::class, "tableName") as String)
        val tableName = if (tableNameInAnnotationArgValue.isBlank()) {
            // If it is blank we use the class name
            entityClass.resolveName(true)
        } else {
            tableNameInAnnotationArgValue.trim()
        }
        // The name is trimmed and lowercased, so a tableName of " Users " gives "users". Without a
        // tableName, resolveName(true) is used.
        return tableName.lowercase()
    }


    /**
     * Fetches the name for the given [property]
     */
    fun fetchPropertyName(property: KSPropertyDeclaration): String {
        val filterNameInAnnotationArgValue =
            property.fetchAnnotationArgValue(
                Constants.Annotations.Relations.relationshipAnnotations.values.toList(),
                Constants.Annotations.Relations.Arguments.NAME
            ) as String
        val filterName = if (filterNameInAnnotationArgValue.isBlank()) {
            // If it is blank we use the name of the property
            property.simpleName.getShortName()
        } else {
            filterNameInAnnotationArgValue.trim()
        }
        // The name is lowercased the same way, so a property friendList without a name gives
        // "friendlist". These parts form relation table names such as
        // "rel_user_friendlist_person".
        return filterName.lowercase()
    }

}
