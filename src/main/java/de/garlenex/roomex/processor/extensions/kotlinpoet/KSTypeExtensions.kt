package de.garlenex.roomex.processor.extensions.kotlinpoet

import com.google.devtools.ksp.symbol.KSType
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import com.squareup.kotlinpoet.TypeName

/**
 * Generates a [TypeName] instance for the KSType.
 */
fun KSType.resolveTypeName(): TypeName = if (arguments.isEmpty()) {
    declaration.buildClassName()
} else {
    // Only the first type argument is taken into account
    val typeArgument = arguments.first()
    // A star projection has no type reference, so the raw class name without type arguments is
    // used instead.
    if (typeArgument.type != null) {
        declaration.buildClassName().parameterizedBy(
            typeArgument.type!!.resolve()
                .resolveTypeName()
        )
    } else {
        declaration.buildClassName()
    }
}
