/*
 * Runs the registered symbol processors in-process over one test snippet and returns what they
 * produced. runKsp puts a fixed package and import header in front of the snippet, writes it into
 * a temporary project, and points KSP2 at the jars of the runtime, Room and the Kotlin stdlib.
 * During the run a logger collects errors. Afterwards every generated Kotlin file is read back by
 * path, and then the project is deleted. Tests look up single files through KspResult.file.
 */
package de.garlenex.roomex.processor

import androidx.room.Entity
import androidx.room.RoomDatabase
import com.google.devtools.ksp.impl.KotlinSymbolProcessing
import com.google.devtools.ksp.processing.KSPJvmConfig
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import com.google.devtools.ksp.symbol.KSDeclaration
import com.google.devtools.ksp.symbol.KSNode
import de.garlenex.roomex.storage.model.RoomExEntity
import java.io.File
import java.util.ServiceLoader
import kotlin.io.path.createTempDirectory

/** What one KSP run gave: its errors as (message, simple name of the symbol) and the generated files. */
class KspResult(val errors: List<Pair<String, String?>>, val generated: Map<String, String>) {
    /**
     * Fails with the list of generated paths, so a wrong expected path shows what was written
     * instead.
     */
    fun file(path: String): String = generated[path] ?: error("$path not generated, only: ${generated.keys}")
}

/**
 * Every snippet lands in package sample, so the DaoEx classes of test DAOs are generated under
 * sample/. The header ends with a line break, so the snippet starts on its own line.
 */
private val imports = """
    package sample

    import androidx.room.*
    import de.garlenex.roomex.storage.*
    import de.garlenex.roomex.storage.crud.*
    import de.garlenex.roomex.storage.model.RoomExEntity
    import de.garlenex.roomex.storage.model.relation.*

""".trimIndent()

/**
 * Runs KSP2 in-process, with the providers that META-INF/services registers, over one source file in
 * package "sample" that imports Room and the RoomEx runtime.
 */
fun runKsp(source: String): KspResult {
    val dir = createTempDirectory("ksp").toFile()
    val src = File(dir, "src").apply { mkdirs() }
    File(src, "Source.kt").writeText(imports + source.trimIndent())
    val out = File(dir, "out")
    // The class of each gives its jar or class directory: the RoomEx runtime, Room's annotations,
    // Room's runtime and the Kotlin stdlib.
    val libraries = listOf(RoomExEntity::class, Entity::class, RoomDatabase::class, Unit::class)
        .map { File(it.java.protectionDomain.codeSource.location.toURI()) }
    val config = KSPJvmConfig.Builder().apply {
        moduleName = "main"
        sourceRoots = listOf(src)
        javaSourceRoots = emptyList()
        this.libraries = libraries
        // Uses the JDK of the JVM running the tests.
        jdkHome = File(System.getProperty("java.home"))
        jvmTarget = "17"
        languageVersion = "2.3"
        apiVersion = "2.3"
        projectBaseDir = dir
        outputBaseDir = out
        cachesDir = File(out, "caches")
        classOutputDir = File(out, "classes")
        // Only this directory is read back below; class, Java and resource output is not
        // collected.
        kotlinOutputDir = File(out, "kotlin")
        javaOutputDir = File(out, "java")
        resourceOutputDir = File(out, "resources")
    }.build()
    val errors = mutableListOf<Pair<String, String?>>()
    val logger = object : KSPLogger {
        override fun logging(message: String, symbol: KSNode?) {}
        override fun info(message: String, symbol: KSNode?) {}
        override fun warn(message: String, symbol: KSNode?) {}
        // Only errors are recorded. The symbol is reduced to its simple name, or null if it is not
        // a declaration, which is the pair the tests compare.
        override fun error(message: String, symbol: KSNode?) {
            errors += message to (symbol as? KSDeclaration)?.simpleName?.asString()
        }
        // A thrown exception becomes an error with no symbol, which some tests filter out.
        override fun exception(e: Throwable) {
            errors += e.toString() to null
        }
    }
    // Providers come in the order found by ServiceLoader, which ProviderRegistrationTest pins
    // down.
    val providers = ServiceLoader.load(SymbolProcessorProvider::class.java).toList()
    KotlinSymbolProcessing(config, providers, logger).execute()
    val kotlinDir = File(out, "kotlin")
    // Keys are paths relative to the kotlin output, for example sample/BookDaoEx.kt.
    val generated = kotlinDir.walk().filter { it.isFile }.associate { it.relativeTo(kotlinDir).path to it.readText() }
    // The project is deleted before returning, so the results exist only as text in KspResult.
    dir.deleteRecursively()
    return KspResult(errors, generated)
}
