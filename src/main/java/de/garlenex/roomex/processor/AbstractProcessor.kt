/*
 * Base for KSP processors that find declarations carrying one annotation, visit them and write
 * generated Kotlin source. process stores the resolver, gathers annotated declarations through
 * fetchSymbols, hands those that validate to runVisitor, and returns the rest for a later round.
 * The inner Visitor opens a KotlinPoet file builder for each class it accepts, named after the
 * class plus a suffix. Subclasses can supply members through implementMethods and
 * implementProperties. addNewCodeFile writes either raw text or a FileSpec through the code
 * generator. process must set resolver before fetchSymbols or any visitor reads it.
 */
package de.garlenex.roomex.processor

import com.google.devtools.ksp.getDeclaredFunctions
import com.google.devtools.ksp.getDeclaredProperties
import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import com.google.devtools.ksp.symbol.KSVisitorVoid
import com.google.devtools.ksp.validate
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.PropertySpec
import de.garlenex.roomex.processor.extensions.ksp.isAnnotationPresent
import kotlin.reflect.KClass

abstract class AbstractProcessor(
    private val codeGenerator: CodeGenerator,
    protected val logger: KSPLogger,
    protected val options: Map<String, String>
) : SymbolProcessor {

    /**
     * Being lateinit, reading this before process has run throws.
     */
    protected lateinit var resolver: Resolver
    protected abstract val annotationClass: Class<out Annotation>

    /**
     * Holds every declaration fetched in the latest round, including those that failed validation.
     */
    lateinit var symbols: List<KSDeclaration>

    override fun process(resolver: Resolver): List<KSAnnotated> {

        this.resolver = resolver

        symbols = fetchSymbols()
        val validSymbols = symbols.filter { it.validate() }
        val remainingSymbols = runVisitor(validSymbols)

        logger.info("Processor for ${annotationClass.name} finished")

        // Symbols that are not yet valid are deferred to the next round
        return symbols.filter { !it.validate() } + remainingSymbols
    }

    protected open fun fetchSymbols(): List<KSDeclaration> {
        val annotationName = annotationClass.name
        return resolver.getSymbolsWithAnnotation(annotationName)
            .filterIsInstance<KSDeclaration>()
            .toList()
    }

    /**
     * Returns declarations to defer along with the invalid ones. The default visits each valid
     * symbol and defers none, so it returns an empty list either way.
     */
    protected open fun runVisitor(validSymbols: List<KSDeclaration>): List<KSDeclaration> {
        if (validSymbols.isEmpty()) {
            return validSymbols
        }

        // The visitor getter runs once per symbol, so each symbol gets a fresh Visitor and
        // builderFile never carries over from a previous class.
        validSymbols.forEach { symbol ->
            symbol.accept(visitor, Unit)
        }

        return emptyList()
    }

    /**
     * Builds a new Visitor on every read rather than caching one.
     */
    protected open val visitor: Visitor
        get() = Visitor()

    protected open fun postOperations() {}

    protected open inner class Visitor : KSVisitorVoid() {

        protected lateinit var builderFile: FileSpec.Builder

        /** False once checkAndLogClassValidation has refused the visited class: visitors stop there. */
        protected val isValidClass: Boolean
            get() = this::builderFile.isInitialized

        /**
         * For example, class Foo in package a.b yields a file builder named FooEx in package a.b.
         */
        protected open val classPostfix: String
            get() = "Ex"

        open fun checkAndLogClassValidation(declaration: KSClassDeclaration): Boolean {
            return true
        }

        override fun visitClassDeclaration(classDeclaration: KSClassDeclaration, data: Unit) {
            super.visitClassDeclaration(classDeclaration, data)

            if (!checkAndLogClassValidation(classDeclaration)) {
                return
            }

            // Setting this is what turns isValidClass true for the rest of this visitor's work.
            builderFile = FileSpec.builder(
                classDeclaration.packageName.asString(),
                classDeclaration.simpleName.asString() + classPostfix
            )
        }

        /**
         * Only properties declared directly on the class qualify. Each must carry at least one of
         * the given annotations and also pass validate. The sequence is lazy, so the filters run
         * only when it is iterated.
         */
        protected fun fetchProperties(
            classDeclaration: KSClassDeclaration,
            annotations: Array<KClass<out Annotation>>
        ): Sequence<KSPropertyDeclaration> {
            return classDeclaration.getDeclaredProperties()
                .filter { it.isAnnotationPresent(*annotations) }
                .filter { it.validate() }
        }

        protected fun fetchFunctions(
            classDeclaration: KSClassDeclaration,
            annotations: Array<KClass<out Annotation>>
        ): Sequence<KSFunctionDeclaration> {
            return classDeclaration.getDeclaredFunctions()
                .filter { it.isAnnotationPresent(*annotations) }
                .filter { it.validate() }
        }

        protected open fun implementMethods(): List<FunSpec> = mutableListOf()

        protected open fun implementProperties(): List<PropertySpec> = mutableListOf()
    }

    /**
     * The default Dependencies(false) marks the output as non-aggregating and tied to no source
     * files. The content is written as UTF-8 bytes, and the stream is closed right after.
     */
    protected fun addNewCodeFile(
        packageName: String,
        fileName: String,
        content: String,
        dependencies: Dependencies = Dependencies(false)
    ) {
        logger.info("Creating new source file: $fileName -- ${this.javaClass.name}")
        val outputFile = codeGenerator.createNewFile(dependencies, packageName, fileName)

        outputFile.write(content.toByteArray())
        outputFile.close()
    }

    protected fun addNewCodeFile(
        fileSpec: FileSpec,
        dependencies: Dependencies = Dependencies(false)
    ) {
        // The FileSpec supplies its own package and name as the target file's package and base
        // name.
        addNewCodeFile(fileSpec.packageName, fileSpec.name, fileSpec.toString(), dependencies)
    }

}
