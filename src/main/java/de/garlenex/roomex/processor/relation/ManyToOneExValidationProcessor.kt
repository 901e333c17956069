/*
 * Checks properties annotated with ManyToOneEx at compile time and reports problems through the
 * KSP logger. The base class runs the validation using the annotation type, the accepted mapped
 * annotation and the visitor defined here. The visitor requires a single, non-collection reference
 * and asks checkTargetChildEntity whether that type is acceptable. It then flags any other
 * relation annotation on the same property and finally passes the property on to the base visitor.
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

class ManyToOneExValidationProcessor(
    codeGenerator: CodeGenerator,
    logger: KSPLogger,
    options: Map<String, String>
) : RelationValidationProcessor(codeGenerator, logger, options) {

    /**
     * This value is a Java Class, while the mapped annotations below are KClass values.
     */
    override val annotationClass = ManyToOneEx::class.java

    /**
     * Only OneToManyEx is listed as the accepted mapped annotation.
     */
    override val allowedMappedAnnotations: Array<KClass<out Annotation>> = arrayOf(OneToManyEx::class)

    /**
     * A new visitor is created on every access of this getter.
     */
    override val visitor: ManyToOneVisitor
        get() = ManyToOneVisitor()

    protected inner class ManyToOneVisitor : RelationVisitor() {
        override fun visitPropertyDeclaration(property: KSPropertyDeclaration, data: Unit) {
            val type = property.type.resolve()
            // Any type argument marks the property as a collection. For example, Parent passes,
            // while List<Parent> is rejected. Unlike the collection validators, the property's own
            // type (not an element type) goes to checkTargetChildEntity.
            if (type.arguments.isNotEmpty()) {
                logger.error(
                    message = "Annotation ${ManyToOneEx::class.simpleName} can not be used on a collection.",
                    symbol = property
                )
            } else if (!checkTargetChildEntity(property, type)) {
                logger.error(
                    message = "Annotation ${ManyToOneEx::class.simpleName} can only be used with entities " +
                            "implementing ${RoomExEntity::class.simpleName}.",
                    symbol = property
                )
            }
            // This check is not chained to the branch above, so a property can receive two errors
            // in one visit.
            if (property.isAnnotationPresent(
                    OneToOneEx::class,
                    OneToManyEx::class,
                    ManyToManyEx::class
                )
            ) {
                logger.error(
                    message = "Annotation ${ManyToOneEx::class.simpleName} cannot be combined with other relation annotations.",
                    symbol = property
                )
            }
            // Logging an error does not stop processing, so the base visitor still sees every
            // property.
            super.visitPropertyDeclaration(property, data)
        }
    }
}
