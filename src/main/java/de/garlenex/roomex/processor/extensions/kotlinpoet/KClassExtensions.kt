package de.garlenex.roomex.processor.extensions.kotlinpoet

import com.google.devtools.ksp.symbol.KSDeclaration
import com.squareup.kotlinpoet.ClassName
import kotlin.reflect.KClass

/**
 * Generates a ClassName instance for the [KSDeclaration].
 */
fun KSDeclaration.buildClassName(): ClassName = ClassName(
    packageName.asString(),
    qualifiedName!!.asString().removePrefix("${packageName.asString()}.").split(".")
)

/**
 * Generates a [ClassName] instance for the [KClass].
 */
fun <T : Any> KClass<T>.buildClassName(): ClassName {
    val pkgName = qualifiedName?.removeSuffix(".${simpleName}").orEmpty()

    // Strips the package prefix and splits the rest into simple names, e.g. "a.b.C" with package
    // "a.b" gives ["C"].
    return ClassName(pkgName, qualifiedName!!.removePrefix("$pkgName.").split("."))
}
