/*
 * Checks properties annotated with ManyToManyEx at compile time and reports problems as KSP logger
 * errors instead of throwing. The shared base class drives the run, and this subclass supplies the
 * annotation type, the accepted mapped annotations and a visitor. For each visited property, the
 * visitor first checks the shape of the property's type. It then asks checkTargetChildEntity
 * whether the element type is acceptable, checks for conflicting relation annotations, and finally
 * hands the property to the base visitor.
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

class ManyToManyExValidationProcessor(
    codeGenerator: CodeGenerator,
    logger: KSPLogger,
    options: Map<String, String>
) : RelationValidationProcessor(codeGenerator, logger, options) {

    /**
     * This value is a Java Class, unlike the KClass array below.
     */
    override val annotationClass = ManyToManyEx::class.java

    /**
     * Only ManyToManyEx itself is listed as an accepted mapped annotation.
     */
    override val allowedMappedAnnotations: Array<KClass<out Annotation>> = arrayOf(ManyToManyEx::class)

    /**
     * The getter builds a new visitor on every access, so no visitor state carries over between
     * uses.
     */
    override val visitor: ManyToManyVisitor
        get() = ManyToManyVisitor()

    protected inner class ManyToManyVisitor : RelationVisitor() {
        override fun visitPropertyDeclaration(property: KSPropertyDeclaration, data: Unit) {
            val type = property.type.resolve()
            // The type needs exactly one type argument. For example, List<Tag> passes, while a
            // plain Tag (zero arguments) or Map<K, V> (two arguments) is rejected. Only the single
            // element type is then passed to checkTargetChildEntity.
            if (type.arguments.isEmpty() || type.arguments.size > 1) {
                logger.error(
                    message = "Annotation ${ManyToManyEx::class.simpleName} can only be used on a list collection.",
                    symbol = property
                )
            } else if (!checkTargetChildEntity(property, type.arguments.first().type!!.resolve())) {
                logger.error(
                    message = "Annotation ${ManyToManyEx::class.simpleName} can only be used with entities " +
                            "implementing ${RoomExEntity::class.simpleName}.",
                    symbol = property
                )
            }
            // This check runs independently of the branch above, so one property can receive both
            // a shape or entity error and this combination error.
            if (property.isAnnotationPresent(
                    OneToOneEx::class,
                    OneToManyEx::class,
                    ManyToOneEx::class
                )
            ) {
                logger.error(
                    message = "Annotation ${ManyToManyEx::class.simpleName} cannot be combined with other relation annotations.",
                    symbol = property
                )
            }
            // Errors are only logged, so the property still reaches the base visitor after a
            // failed check.
            super.visitPropertyDeclaration(property, data)
        }
    }
}
