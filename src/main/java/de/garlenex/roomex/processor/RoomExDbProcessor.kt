/*
 * Generates the abstract Room database class during KSP processing, based on the DAO and entity
 * maps held in CollectorProcessor.ResolvedSymbols. runVisitor holds the RoomExDb symbols back
 * until no DaoEx or AutoDao symbols remain and at least one Dao exists. Then createDbClass runs
 * once, in one of two ways: directly with version 1 and no schema export when nothing carries
 * RoomExDb, or through the visitor with the annotated class as the source of those two values.
 * KotlinPoet builds the class, and the base class is spliced into the rendered text. The finished
 * flag stops later rounds from generating the class again.
 */
package de.garlenex.roomex.processor

import androidx.room.Dao
import com.google.devtools.ksp.getAllSuperTypes
import com.google.devtools.ksp.isAbstract
import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.symbol.ClassKind
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSDeclaration
import com.squareup.kotlinpoet.AnnotationSpec
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.ParameterSpec
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec
import com.squareup.kotlinpoet.TypeVariableName
import de.garlenex.roomex.processor.Constants.roomExDaoClassName
import de.garlenex.roomex.processor.Constants.roomExDatabaseClassName
import de.garlenex.roomex.processor.Constants.roomExDbBaseClassName
import de.garlenex.roomex.processor.Constants.roomExPackageStorage
import de.garlenex.roomex.processor.extensions.kotlinpoet.buildClassName
import de.garlenex.roomex.processor.extensions.ksp.fetchAnnotationArgValue
import de.garlenex.roomex.processor.extensions.ksp.resolveName
import de.garlenex.roomex.storage.AutoDao
import de.garlenex.roomex.storage.DaoEx
import de.garlenex.roomex.storage.RoomExDb
import de.garlenex.roomex.storage.model.RoomExEntity
import kotlin.reflect.KClass

class RoomExDbProcessor(
    codeGenerator: CodeGenerator,
    logger: KSPLogger,
    options: Map<String, String>
) : AbstractProcessor(
    codeGenerator,
    logger,
    options
) {
    override val annotationClass = RoomExDb::class.java
    /**
     * The getter creates a new visitor on each access.
     */
    override val visitor: RoomExDbVisitor get() = RoomExDbVisitor()

    /**
     * Removes the storage package prefix to get the simple name, e.g. "a.b.X" becomes "X" when
     * roomExPackageStorage is "a.b".
     */
    private val targetClassName = roomExDatabaseClassName.removePrefix("$roomExPackageStorage.")
    /**
     * Set by createDbClass and checked by runVisitor, so the database file is written only once
     * across rounds.
     */
    private var finished = false

    override fun runVisitor(validSymbols: List<KSDeclaration>): List<KSDeclaration> {
        // Defer the symbols while DaoEx or AutoDao symbols are still present or no plain Dao exists yet.
        if (!autoDaoAndDaoExProcessorFinished()) {
            // A deferred round is not a finished round, so the flag is cleared before the symbols
            // are handed back.
            finished = false
            return validSymbols
        }
        // After generation, later rounds return nothing, so no symbol is deferred again.
        if (finished) {
            return emptyList()
        }
        // With no annotated class, the visitor never calls createDbClass, so it is called here
        // with the defaults.
        if (validSymbols.isEmpty()) {
            createDbClass()
        }
        return super.runVisitor(validSymbols)
    }

    /**
     * Returns true only when there are no DaoEx symbols, no AutoDao symbols and at least one Dao
     * symbol.
     */
    private fun autoDaoAndDaoExProcessorFinished(): Boolean {
        val daoExSymbols = resolver.getSymbolsWithAnnotation(DaoEx::class.java.name).filterIsInstance<KSDeclaration>()
        if (daoExSymbols.none()) {
            val autoDaoSymbols = resolver.getSymbolsWithAnnotation(AutoDao::class.java.name).filterIsInstance<KSDeclaration>()
            if (autoDaoSymbols.none()) {
                val daoSymbols = resolver.getSymbolsWithAnnotation(Dao::class.java.name).filterIsInstance<KSDeclaration>()
                if (daoSymbols.any()) {
                    return true
                }
            }
        }
        return false
    }

    fun createDbClass(superClass: KSClassDeclaration? = null) {
        val file = FileSpec.builder(roomExPackageStorage, targetClassName)
        val builder = TypeSpec.classBuilder(targetClassName)

        var version = 1
        var exportSchema = false

        builder.addModifiers(KModifier.ABSTRACT)
        file.addImport("androidx.room", "RoomDatabase")
        // Each DAO and entity is imported by its short name, so the annotation and the when
        // branches below can refer to it without a package.
        for (e in CollectorProcessor.ResolvedSymbols.allDaoWithEntity) {
            file.addImport(e.key.packageName.asString(), e.key.simpleName.getShortName())
        }
        for (e in CollectorProcessor.ResolvedSymbols.allEntitiesWithRelations.keys) {
            file.addImport(e.declaration.packageName.asString(), e.declaration.simpleName.getShortName())
        }

        if (superClass != null) {
            file.addImport(superClass.packageName.asString(), superClass.simpleName.asString())

            // Both casts throw if the annotation argument is not an Int or a Boolean.
            version = superClass.fetchAnnotationArgValue(RoomExDb::class, Constants.Annotations.RoomExDb.Arguments.VERSION) as Int
            exportSchema = superClass.fetchAnnotationArgValue(RoomExDb::class, Constants.Annotations.RoomExDb.Arguments.EXPORT_SCHEMA) as Boolean
        }

        // The entities member lists every collected entity, e.g. "entities = [User::class,
        // Item::class]".
        builder.addAnnotation(
            AnnotationSpec.builder(androidx.room.Database::class)
                .addMember("entities = [${CollectorProcessor.ResolvedSymbols.allEntitiesWithRelations.keys.joinToString { "${it.declaration.simpleName.getShortName()}::class" }}]")
                .addMember("version = $version")
                .addMember("exportSchema = $exportSchema")
                .build()
        )

        val funSpecs = implementMethods()
        val propSpecs = implementProperties()

        builder.addFunctions(funSpecs)
        builder.addProperties(propSpecs)

        file.addType(builder.build())

        var dbFileContent = file.build().toString()

        // Insert the base class right after the generated class name.
        val dbNameIndex = dbFileContent.indexOf("class $targetClassName") + "class $targetClassName".length
        dbFileContent = StringBuilder(dbFileContent).insert(dbNameIndex, " : $roomExDbBaseClassName() ").toString()

        // The output depends on every input file, and the aggregating flag is false.
        val files = resolver.getAllFiles().toList().toTypedArray()

        addNewCodeFile(
            roomExPackageStorage,
            targetClassName,
            dbFileContent,
            Dependencies(false, *files)
        )

        // Marks the output as written, so the finished check in runVisitor returns an empty list
        // in later rounds.
        finished = true
    }

    /**
     * Adds one abstract accessor per DAO, then the fetchDaoForEntity override that dispatches to
     * those accessors.
     */
    private fun implementMethods(): List<FunSpec> {
        val result = mutableListOf<FunSpec>()
        val tVar = TypeVariableName("T", RoomExEntity::class)

        for (e in CollectorProcessor.ResolvedSymbols.allDaoWithEntity) {
            val daoClassName = e.key.buildClassName()

            val daoName = daoClassName.simpleName
            // Lowercases only the first character, e.g. "UserDao" becomes "userDao"; an empty name
            // is kept as it is.
            val accessorName =
                if (daoName.isNotEmpty())
                    daoName[0].lowercase() + daoName.substring(1)
                else
                    daoName

            result.add(
                FunSpec.builder(accessorName)
                    .addModifiers(KModifier.ABSTRACT)
                    .returns(daoClassName)
                    .build()
            )
        }
        // fetchDaoForEntity is a when expression on the entity KClass, with one branch per
        // DAO-entity pair and an unchecked cast to the generic DAO type.
        val dbDaoFetcherFunBuilder = FunSpec.builder("fetchDaoForEntity")
            .addTypeVariable(tVar)
            .addModifiers(KModifier.PUBLIC, KModifier.OVERRIDE)
            .returns(
                ClassName.bestGuess(roomExDaoClassName)
                    .parameterizedBy(tVar)
            )
            .addParameter(ParameterSpec("entityKClass", KClass::class.buildClassName().parameterizedBy(tVar)))
            .addAnnotation(
                AnnotationSpec.builder(Suppress::class)
                    .addMember("\"unchecked_cast\"").build()
            )
            .beginControlFlow("return when(entityKClass)")

        for (d in CollectorProcessor.ResolvedSymbols.allDaoWithEntity) {
            val entityClassName = d.value.declaration.resolveName(true)
            // This name must equal an accessor name made above, or the generated call refers to a
            // function that does not exist.
            val normalizedDaoName = d.key.resolveName(true).let { if (it.isNotEmpty()) it.substring(0, 1).lowercase() + it.substring(1) else it }

            // Worked example: "User::class -> userDao() as <RoomExDao><T>".
            dbDaoFetcherFunBuilder.addStatement("$entityClassName::class -> $normalizedDaoName() as $roomExDaoClassName<T>")
        }

        // Any entity class that has no DAO fails at runtime and shows its qualified name.
        dbDaoFetcherFunBuilder.addStatement("else -> throw IllegalArgumentException(\"An invalid entity class has been passed: \" + entityKClass.qualifiedName)")
            .endControlFlow()

        result.add(dbDaoFetcherFunBuilder.build())

        return result
    }

    /**
     * The generated class has no properties, so this returns an empty list.
     */
    private fun implementProperties(): List<PropertySpec> {
        return mutableListOf()
    }

    /**
     * Checks the RoomExDb class and builds the database class from its annotation values.
     */
    protected inner class RoomExDbVisitor : Visitor() {
        override fun visitClassDeclaration(classDeclaration: KSClassDeclaration, data: Unit) {
            super.visitClassDeclaration(classDeclaration, data)
            // isValidClass is set by the base visitor; when it is false, nothing is generated.
            if (!isValidClass) return
            createDbClass(classDeclaration)
        }

        /**
         * All three checks run and each failure is logged, so every error is reported in one pass.
         */
        override fun checkAndLogClassValidation(declaration: KSClassDeclaration): Boolean {
            var valid = true
            if (declaration.classKind != ClassKind.CLASS || !declaration.isAbstract()) {
                logger.error(
                    "Annotation \"${RoomExDb::class.simpleName}\" can only be used on abstract classes.",
                    declaration
                )
                valid = false
            }
            // Counts every RoomExDb symbol in the round, so two annotated classes make both
            // invalid.
            if (resolver.getSymbolsWithAnnotation(annotationClass.name).count() != 1) {
                logger.error(
                    "Annotation \"${RoomExDb::class.simpleName}\" can only be used once.",
                    declaration
                )
                valid = false
            }
            // One of the supertypes, direct or indirect, must resolve to the base class name that
            // is spliced into the generated class.
            if (declaration.getAllSuperTypes().none { it.declaration.resolveName() == roomExDbBaseClassName }) {
                logger.error(
                    "Database class must implement: $roomExDbBaseClassName.",
                    declaration
                )
                valid = false
            }
            return valid
        }
    }
}
