/*
 * Generates Room join-table entities for properties that carry relationship annotations, and
 * records which relation tables each entity takes part in. Each visited entity class has its
 * properties visited. Each relation property is resolved to a child entity, and its mappedWith
 * argument decides which side writes the table. Both entities' entries in the shared
 * ResolvedSymbols.allEntitiesWithRelations map then get the table name, flagged true for the
 * owning side.
 */
package de.garlenex.roomex.processor

import androidx.room.Entity
import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import com.squareup.kotlinpoet.FileSpec
import de.garlenex.roomex.processor.CollectorProcessor.ResolvedSymbols
import de.garlenex.roomex.processor.Constants.roomExPackageRelations
import de.garlenex.roomex.processor.extensions.ksp.fetchAnnotationArgValue
import de.garlenex.roomex.processor.extensions.ksp.isAnnotationPresent
import de.garlenex.roomex.processor.helper.relations.RelationBuilder
import de.garlenex.roomex.processor.helper.relations.RelationUtils

internal class EntityProcessor(
        codeGenerator: CodeGenerator,
        logger: KSPLogger,
        options: Map<String, String>
) : AbstractProcessor(codeGenerator, logger, options) {


    override val annotationClass = Entity::class.java

    override val visitor get() = EntityVisitor()

    protected inner class EntityVisitor() : Visitor() {

        // This is assigned before the class's properties are visited, so every relation found is
        // credited to the class being visited.
        lateinit var entityClass: KSClassDeclaration

        override fun visitClassDeclaration(classDeclaration: KSClassDeclaration, data: Unit) {
            entityClass = classDeclaration
            super.visitClassDeclaration(classDeclaration, data)
            classDeclaration.getAllProperties().forEach {
                it.accept(this, data)
            }
        }

        override fun visitPropertyDeclaration(property: KSPropertyDeclaration, data: Unit) {
            super.visitPropertyDeclaration(property, data)
            //Non-Relation Property
            if (!property.isAnnotationPresent(*Constants.Annotations.Relations.relationshipAnnotations.keys.toTypedArray())) return

            // Only the second element of the returned pair is used. A null there means the
            // property type matches no known entity, so an error is logged and the property is
            // skipped.
            val childEntityType = RelationUtils.fetchEntityTypeForProperty(
                property,
                ResolvedSymbols.allEntitiesWithRelations.keys,
                ResolvedSymbols.entityInterfaceMapping
            ).second ?: run {
                logger.error("Unable to resolve property ${property.simpleName.asString()} to an entity.", property)
                return
            }

            // An empty value marks the owning side, which is checked below.
            val mappedWith = property.fetchAnnotationArgValue(
                Constants.Annotations.Relations.relationshipAnnotations.values.toList(),
                Constants.Annotations.Relations.Arguments.MAPPED_WITH
            ) as String

            val relTableName = RelationUtils.fetchRelationTableName(
                entityClass,
                childEntityType.declaration as KSClassDeclaration,
                property,
                mappedWith
            )

            // Only the owning side generates the join entity, so a relation declared on both
            // entities produces one file.
            if (mappedWith.isEmpty()) {
                createRelationEntity(relTableName)
            }

            // The side without "mappedWith" owns the relation table
            ResolvedSymbols.allEntitiesWithRelations[entityClass.asStarProjectedType()]!! += relTableName to mappedWith.isEmpty()
            // Both lookups use !!, so both types must already be keys. The child type is made
            // non-nullable so that a nullable property type still matches its key. The child's
            // flag is the opposite of the parent's.
            ResolvedSymbols.allEntitiesWithRelations[childEntityType.makeNotNullable()]!! += relTableName to mappedWith.isNotEmpty()
        }

        private fun createRelationEntity(relTableName: String) {
            val relationClass = RelationBuilder(relTableName).build().build()
            logger.info("Relationship found and new entity has been been build: $relTableName")
            // This gives the table name a capitalised first letter, so a table named "userGroup"
            // gives the name "UserGroup".
            val fileName = relTableName.replaceFirstChar { it.uppercaseChar() }
            val relationSourceFile = FileSpec.builder(
                roomExPackageRelations,
                fileName
            )
            relationSourceFile.addType(relationClass)
            // If the entity has a source file, the output is registered with a non-aggregating
            // dependency on that file. Otherwise it is written without dependencies.
            entityClass.containingFile?.let {
                addNewCodeFile(
                    roomExPackageRelations,
                    fileName,
                    relationSourceFile.build().toString(),
                    dependencies = Dependencies(false, it)
                )
            } ?: run {
                addNewCodeFile(
                    roomExPackageRelations,
                    fileName,
                    relationSourceFile.build().toString()
                )
            }
        }

    }

}
