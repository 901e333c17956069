package de.garlenex.roomex.processor.extensions.ksp

import com.google.devtools.ksp.symbol.KSAnnotation

/**
 * Attempts to resolve the value of the provided annotation argument (or null if not found).
 */
fun KSAnnotation.fetchArgValue(argument: String): Any? =
    arguments.firstOrNull { it.name?.asString() == argument }?.value


/**
 * Resolves the name of the Annotation.
 *
 * @param simpleName Whether to use only the simple name or resolve the whole name.
 */
fun KSAnnotation.resolveName(simpleName: Boolean = false): String {
    return if (simpleName) {
        // The short name is taken as written, so no type resolution is needed.
        this.shortName.getShortName()
    } else {
        // Resolving the annotation type yields its qualified name.
        annotationType.resolve().declaration.resolveName()
    }
}
