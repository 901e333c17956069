/*
 * Provides the shared compile-time checks for the relation annotations, while each subclass names
 * its annotation and the annotations allowed on the mappedWith side. RelationVisitor checks the
 * annotated property itself and resolves it to an entity type through RelationUtils and the
 * symbols held in CollectorProcessor.ResolvedSymbols. If mappedWith is set, the visitor follows it
 * to the named property of the target entity and checks the link in both directions. Resolved
 * types that have type arguments are written into the shared entityInterfaceMapping. The first
 * group of checks only logs and keeps going, while later failures end the visit early.
 */
package de.garlenex.roomex.processor.relation

import androidx.room.Entity
import androidx.room.Ignore

import com.google.devtools.ksp.closestClassDeclaration
import com.google.devtools.ksp.getAllSuperTypes
import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import com.google.devtools.ksp.symbol.KSType

import de.garlenex.roomex.processor.AbstractProcessor
import de.garlenex.roomex.processor.CollectorProcessor
import de.garlenex.roomex.processor.Constants
import de.garlenex.roomex.processor.extensions.resolveName
import de.garlenex.roomex.processor.extensions.ksp.fetchAnnotationArgValue
import de.garlenex.roomex.processor.extensions.ksp.hasParentAnnotation
import de.garlenex.roomex.processor.extensions.ksp.isAnnotationPresent
import de.garlenex.roomex.processor.extensions.ksp.resolveName
import de.garlenex.roomex.processor.helper.relations.RelationUtils
import de.garlenex.roomex.storage.model.RoomExEntity
import de.garlenex.roomex.storage.model.relation.ManyToManyEx
import de.garlenex.roomex.storage.model.relation.ManyToOneEx
import de.garlenex.roomex.storage.model.relation.OneToManyEx
import de.garlenex.roomex.storage.model.relation.OneToOneEx

import kotlin.reflect.KClass

abstract class RelationValidationProcessor(
    codeGenerator: CodeGenerator,
    logger: KSPLogger,
    options: Map<String, String>
) : AbstractProcessor(codeGenerator, logger, options) {

    /**
     * The qualified names of these annotations are compared with the annotations found on the
     * mappedWith target.
     */
    protected abstract val allowedMappedAnnotations: Array<KClass<out Annotation>>

    override val visitor: Visitor
        get() = Visitor()

    /**
     * Returns true when the resolved type's class has RoomExEntity among its supertypes. Otherwise
     * the property's own annotation must name a type other than RoomExEntity in its entity-class
     * argument. For example, a property of type Note that does not implement RoomExEntity passes
     * only if that argument names some other type.
     */
    protected fun checkTargetChildEntity(property: KSPropertyDeclaration, resolvedType: KSType): Boolean {
        // The !! throws if no class declaration is found for the type.
        val childType = resolvedType.declaration.closestClassDeclaration()!!
        if (!childType.getAllSuperTypes()
                .any { it.declaration.qualifiedName!!.asString() == RoomExEntity::class.resolveName() }
        ) {
            // Finds the annotation whose resolved name matches annotationClass and reads its
            // ENTITY_CLASS argument as a type.
            val argType =
                property.annotations.firstOrNull { it.resolveName() == annotationClass.typeName }?.arguments?.firstOrNull { it.name?.asString() == Constants.Annotations.Relations.Arguments.ENTITY_CLASS }?.value as KSType
            return argType.declaration.qualifiedName?.asString() != RoomExEntity::class.qualifiedName.toString()
        }
        return true
    }

    protected open inner class RelationVisitor : Visitor() {
        /**
         * The base visitor's handling runs before any relation check.
         */
        override fun visitPropertyDeclaration(property: KSPropertyDeclaration, data: Unit) {
            super.visitPropertyDeclaration(property, data)

            val propType = property.type.resolve()

            // The Room @Ignore annotation must be present.
            if (!property.isAnnotationPresent(Ignore::class)) {
                logger.error("Annotation ${annotationClass.simpleName} must be combined with the Room ${Ignore::class.simpleName} annotation.", property)
            }

            // Prevent using the annotation with non-entities
            if (!property.hasParentAnnotation(Entity::class)) {
                logger.error("Annotation ${annotationClass.simpleName} can only be used with entities decorated with the Room ${Entity::class.simpleName} annotation.", property)
            }

            // Like the two checks above, the nullability and mutability checks log without
            // returning, so all four errors can be reported for one property.
            if (!propType.isMarkedNullable) {
                logger.error("The target of the ${annotationClass.simpleName} annotation must be nullable", property)
            }

            if (!property.isMutable) {
                logger.error("The target of the ${annotationClass.simpleName} annotation must be mutable", property)
            }

            // Resolves the property to its entity using the entities and interface mappings that
            // ResolvedSymbols holds at this point. Any exception becomes an error on this property
            // and ends the visit.
            val entityTypeResult = try {
                RelationUtils.fetchEntityTypeForProperty(
                    property,
                    CollectorProcessor.ResolvedSymbols.allEntitiesWithRelations.keys,
                    CollectorProcessor.ResolvedSymbols.entityInterfaceMapping
                )
            } catch (ex: Throwable) {
                logger.error(ex.message.toString(), property)
                return
            }

            val entityType = entityTypeResult.second
            if (entityType == null) {
                logger.error("Unable to resolve property ${property.simpleName.asString()} to an entity.", property)
                return
            }

            // When the first component has type arguments, it is stored against the resolved
            // entity in the shared mapping, so later reads of the mapping see it.
            entityTypeResult.first?.let {
                if (it.arguments.any()) {
                    CollectorProcessor.ResolvedSymbols.entityInterfaceMapping[it] = entityType
                }
            }

            // From here on down we are caring only for the 'mappedWith' annotation argument.
            val mappedWith = property.fetchAnnotationArgValue(annotationClass.kotlin, Constants.Annotations.Relations.Arguments.MAPPED_WITH) as String
            // An empty mappedWith means this side points at no other property, and the remaining
            // checks are skipped.
            if (mappedWith.isEmpty()) {
                return
            }

            // Check for existence of the referenced property in the entity.
            val targetField = entityType.declaration.closestClassDeclaration()!!.getAllProperties()
                .firstOrNull { it.simpleName.asString() == mappedWith }

            // The lookup above matches by simple name among all properties, inherited ones
            // included, and no match ends the visit.
            if (targetField == null) {
                logger.error("mappedWith argument must reference an existing relation property in the target entity", property)
                return
            }

            // Comparing qualified names catches a mappedWith that points back at this same
            // property, as can happen when an entity relates to itself.
            val mappedWithPropertyName = targetField.qualifiedName?.asString()
            val propertyName = property.qualifiedName?.asString()
            // mappedWith argument must not reference the source property.
            if (mappedWithPropertyName == propertyName) {
                logger.error("Target field of mappedWith can not be the source field", property)
                return
            }

            // Ensure the target field has a relation annotation present.
            if (!targetField.isAnnotationPresent(
                    ManyToManyEx::class,
                    OneToManyEx::class,
                    ManyToOneEx::class,
                    OneToOneEx::class
                )
            ) {
                logger.error("Target field of mappedWith must be annotated with a relation annotation", property)
                return
            }

            // The target property must carry one of the allowed mapped annotations.
            if (!targetField.annotations.any { a -> allowedMappedAnnotations.map { it.qualifiedName.toString() }.contains(a.resolveName()) }) {
                // Reached when the target carries a relation annotation but none from
                // allowedMappedAnnotations; for OneToOneEx, a target marked ManyToOneEx ends up
                // here.
                logger.error(
                    "Target field annotation mismatch. Allowed annotations: ${
                        allowedMappedAnnotations.joinToString {
                            it.simpleName.toString()
                        }
                    }",
                    property
                )
                return
            }

            // The target property is resolved the same way as this one, with the same error
            // handling and mapping update.
            val targetEntityTypeResult = try {
                RelationUtils.fetchEntityTypeForProperty(
                    targetField,
                    CollectorProcessor.ResolvedSymbols.allEntitiesWithRelations.keys,
                    CollectorProcessor.ResolvedSymbols.entityInterfaceMapping
                )
            } catch (ex: Throwable) {
                logger.error(ex.message.toString(), property)
                return
            }
            val targetEntityType = targetEntityTypeResult.second

            if (targetEntityType == null) {
                logger.error("Unable to resolve property ${targetField.simpleName.asString()} to an entity.\nmappedWith argument must reference an existing relation property in the target entity", property)
                return
            }

            targetEntityTypeResult.first?.let {
                if (it.arguments.any()) {
                    CollectorProcessor.ResolvedSymbols.entityInterfaceMapping[it] = targetEntityType
                }
            }

            // The target field must resolve to the class declaring this property.
            if (targetEntityType.declaration.qualifiedName?.asString() != property.closestClassDeclaration()?.qualifiedName?.asString()) {
                // The target's entity must be the class that declares this property. For class A
                // with var b: B? and mappedWith = "a", the property B.a must resolve back to A.
                logger.error("mappedWith type mismatch!", property)
                // This second log line shows both qualified names for diagnosis and is not tied to
                // a symbol.
                logger.error("${targetEntityType.declaration.qualifiedName?.asString()} --- ${property.closestClassDeclaration()?.qualifiedName?.asString()}")
                return
            }

            // The target is read for its own relation annotation. Only one side of a pair may set
            // mappedWith, so a non-empty value there rejects this link.
            val mappedTarget = targetField.fetchAnnotationArgValue(Constants.Annotations.Relations.relationshipAnnotations.values.toList(), Constants.Annotations.Relations.Arguments.MAPPED_WITH) as String

            // Ensure the target property does not have a mappedWith present.
            if (mappedTarget.isNotEmpty()) {
                // Continuing the A and B example, this error fires when B.a also names b in its
                // own mappedWith.
                logger.error("mappedWith argument can not be used while reference a relation property which already uses it", property)
                return
            }
        }
    }
}
