package de.garlenex.roomex.processor.extensions

import kotlin.reflect.KClass

/**
 * Resolves the name for the given type (used to find annotations, references in code generation, etc.).
 *
 * @param simpleName Whether to use the simple name vs the qualified name.
 */
fun <T: Any> KClass<T>.resolveName(simpleName: Boolean = false): String = if (simpleName) {
    this.simpleName.toString()
} else {
    // Local and anonymous classes have no qualified name, so the simple name is used instead.
    this.qualifiedName ?: this.simpleName.toString()
}
