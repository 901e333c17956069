/*
 * Checks properties annotated with OneToManyEx at compile time and reports problems as KSP logger
 * errors. The base class drives the run using the annotation type, the accepted mapped annotation
 * and the visitor supplied here. For each property, the visitor demands exactly one type argument
 * and asks checkTargetChildEntity about that element type. It then rejects any other relation
 * annotation on the same property and finally defers to the base visitor.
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

class OneToManyExValidationProcessor(
    codeGenerator: CodeGenerator,
    logger: KSPLogger,
    options: Map<String, String>
) : RelationValidationProcessor(codeGenerator, logger, options) {

    /**
     * This value is a Java Class, whereas the mapped annotation below is given as a KClass.
     */
    override val annotationClass = OneToManyEx::class.java

    /**
     * Only ManyToOneEx is listed as the accepted mapped annotation.
     */
    override val allowedMappedAnnotations: Array<KClass<out Annotation>> = arrayOf(ManyToOneEx::class)

    /**
     * Each access builds a fresh visitor, so no visitor state is shared between uses.
     */
    override val visitor: OneToManyVisitor
        get() = OneToManyVisitor()

    protected inner class OneToManyVisitor : RelationVisitor() {
        override fun visitPropertyDeclaration(property: KSPropertyDeclaration, data: Unit) {
            val type = property.type.resolve()
            // The type needs exactly one type argument. For example, List<Child> passes, while
            // Child (zero arguments) or Map<K, V> (two arguments) fails. The entity check runs
            // only when this shape test succeeds.
            if (type.arguments.isEmpty() || type.arguments.size > 1) {
                logger.error(
                    message = "Annotation ${OneToManyEx::class.simpleName} can only be used on a list collection.",
                    symbol = property
                )
            } else if (!checkTargetChildEntity(property, type.arguments.first().type!!.resolve())) {
                logger.error(
                    message = "Annotation ${OneToManyEx::class.simpleName} can only be used with entities " +
                            "implementing ${RoomExEntity::class.simpleName}.",
                    symbol = property
                )
            }
            // This check runs regardless of the outcome above, so one property may be reported
            // twice.
            if (property.isAnnotationPresent(
                    OneToOneEx::class,
                    ManyToManyEx::class,
                    ManyToOneEx::class
                )
            ) {
                logger.error(
                    message = "Annotation ${OneToManyEx::class.simpleName} cannot be combined with other relation annotations.",
                    symbol = property
                )
            }
            // Errors are only logged, so the property still reaches the base visitor's handling.
            super.visitPropertyDeclaration(property, data)
        }
    }
}
