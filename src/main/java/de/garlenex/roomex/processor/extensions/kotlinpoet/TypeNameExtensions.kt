package de.garlenex.roomex.processor.extensions.kotlinpoet

import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.TypeName
import com.squareup.kotlinpoet.joinToCode

/**
 * Creates a [CodeBlock] representing a constructor call for the given type.
 */
fun TypeName.createConstructorCall(vararg args: String): CodeBlock {
    // %L inserts each argument verbatim as code, so string literals need their own quotes; no
    // arguments gives "()".
    val constructorArgs =
        args.map { CodeBlock.of("%L", it) }.joinToCode(", ", "(", ")")

    return CodeBlock.Builder()
        .add("%T", this)
        .add(constructorArgs)
        .build()
}
