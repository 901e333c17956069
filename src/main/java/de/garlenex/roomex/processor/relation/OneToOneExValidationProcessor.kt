/*
 * Validates properties that carry OneToOneEx during symbol processing. Its visitor first applies
 * the one-to-one rules: a single non-generic target that is a RoomExEntity or names another entity
 * class, and no other relation annotation beside it. It then hands the property to the shared
 * relation checks of the base visitor. Errors are reported through the logger and do not stop
 * later checks.
 */
package de.garlenex.roomex.processor.relation

import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.symbol.KSPropertyDeclaration

import de.garlenex.roomex.processor.extensions.ksp.isAnnotationPresent
import de.garlenex.roomex.storage.model.RoomExEntity
import de.garlenex.roomex.storage.model.relation.ManyToManyEx
import de.garlenex.roomex.storage.model.relation.ManyToOneEx
import de.garlenex.roomex.storage.model.relation.OneToManyEx
import de.garlenex.roomex.storage.model.relation.OneToOneEx

import kotlin.reflect.KClass

internal class OneToOneExValidationProcessor(
    codeGenerator: CodeGenerator,
    logger: KSPLogger,
    options: Map<String, String>
) : RelationValidationProcessor(codeGenerator, logger, options) {

    override val annotationClass: Class<OneToOneEx> = OneToOneEx::class.java
    /**
     * Only a property annotated with OneToOneEx may be named by mappedWith, so both sides of the
     * link stay one-to-one.
     */
    override val allowedMappedAnnotations: Array<KClass<out Annotation>> = arrayOf(OneToOneEx::class)

    /**
     * Each read builds a new visitor instance.
     */
    override val visitor: OneToOneVisitor
        get() = OneToOneVisitor()

    protected inner class OneToOneVisitor : RelationVisitor() {
        override fun visitPropertyDeclaration(property: KSPropertyDeclaration, data: Unit) {
            val propType = property.type.resolve()
            // A resolved type with type arguments, such as List<Address>, is treated as a
            // collection and rejected.
            if (propType.arguments.isNotEmpty()) {
                logger.error("Annotation ${OneToOneEx::class.simpleName} can not be used on a collection.", property)
            } else {
                if (!checkTargetChildEntity(property,propType)) {
                    logger.error("Annotation ${OneToOneEx::class.simpleName} can only be used with entities implementing ${RoomExEntity::class.simpleName}.", property)
                }
            }

            // Other relation annotations must not be present next to OneToOneEx.
            if(
                property.isAnnotationPresent(
                    ManyToManyEx::class,
                    OneToManyEx::class,
                    ManyToOneEx::class
                )
            ) {
                logger.error("Annotation ${OneToOneEx::class.simpleName} cannot be combined with other relation annotations.", property)
            }
            // The shared checks run after these, so one property can collect errors from both
            // levels.
            super.visitPropertyDeclaration(property, data)
        }
    }
}
