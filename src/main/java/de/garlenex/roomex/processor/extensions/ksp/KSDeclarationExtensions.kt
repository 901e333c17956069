package de.garlenex.roomex.processor.extensions.ksp

import com.google.devtools.ksp.symbol.KSDeclaration
import de.garlenex.roomex.processor.extensions.resolveName
import kotlin.reflect.KClass

/**
 * Determines if the given annotation is present on the parent declaration (false if there is none).
 */
fun KSDeclaration.hasParentAnnotation(annotation: KClass<out Annotation>): Boolean {
    // Top-level declarations have no parent, so they report false.
    return if (parentDeclaration != null) {
        parentDeclaration!!.isAnnotationPresent(
            annotation
        )
    } else {
        false
    }
}

/**
 * Attempts to determine if the given annotation is present on the declaration.
 */
fun KSDeclaration.isAnnotationPresent(annotation: KClass<out Annotation>): Boolean =
    annotations.any {
        // Qualified names are compared, so an annotation with the same simple name from another
        // package does not match.
        it.resolveName() == annotation.resolveName()
    }

/**
 * Attempts to determine if any of the given annotations are present on the declaration.
 */
fun KSDeclaration.isAnnotationPresent(vararg annotations: KClass<out Annotation>): Boolean {
    // Names are resolved once here rather than once per requested annotation.
    val localAnnotations = this.annotations.map { it.resolveName() }

    return annotations.any {
        localAnnotations.contains(it.resolveName())
    }
}

/**
 * Attempts to resolve the value of the given annotation argument (or null if not found).
 */
fun KSDeclaration.fetchAnnotationArgValue(
    annotation: KClass<out Annotation>,
    argument: String
): Any? = annotations.firstOrNull {
    it.resolveName() == annotation.resolveName()
}?.fetchArgValue(argument)

/**
 * Attempts to resolve the value of the given annotation argument (or null if not found)
 */
fun KSDeclaration.fetchAnnotationArgValue(
    annotationQualifiedNames: List<String>,
    argument: String
): Any? = annotations.firstOrNull {
    // Entries must be fully qualified names, since each annotation resolves to its qualified name.
    annotationQualifiedNames.contains(it.resolveName())
}?.fetchArgValue(argument)

/**
 * Resolves the name for the given declaration (used to find annotations, references in code generation, etc.).
 *
 * @param simpleName Whether to use the simple name vs the qualified name.
 */
fun KSDeclaration.resolveName(simpleName: Boolean = false): String =
    if (simpleName) { this.simpleName.asString() } else {
        qualifiedName?.asString() ?: "${packageName.asString()}.${this.simpleName.asString()}"
    }
