package de.garlenex.roomex.processor

import androidx.room.Entity
import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.squareup.kotlinpoet.AnnotationSpec
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.TypeSpec
import de.garlenex.roomex.processor.Constants.roomExAutoDaoClassName
import de.garlenex.roomex.processor.Constants.roomExPackageStorage
import de.garlenex.roomex.processor.extensions.ksp.fetchAnnotationArgValue
import de.garlenex.roomex.processor.extensions.ksp.isAnnotationPresent
import de.garlenex.roomex.storage.AutoDao
import de.garlenex.roomex.storage.DaoEx

/**
 * Generates, for each class carrying AutoDao, an abstract DAO class annotated with DaoEx that
 * extends RoomExAutoDao with that entity as its type argument.
 */
class AutoDaoProcessor(
    codeGenerator: CodeGenerator,
    logger: KSPLogger,
    options: Map<String, String>
) : AbstractProcessor(
    codeGenerator,
    logger,
    options
) {
    override val annotationClass: Class<AutoDao> = AutoDao::class.java

    /**
     * This is a getter, so every access creates a new visitor instead of sharing one.
     */
    override val visitor: EntityVisitor
        get() = EntityVisitor()

    protected inner class EntityVisitor : Visitor() {
        override fun visitClassDeclaration(classDeclaration: KSClassDeclaration, data: Unit) {
            super.visitClassDeclaration(classDeclaration, data)
            if (!isValidClass) return

            val classShortName = classDeclaration.simpleName.getShortName()
            val entityPackage = classDeclaration.packageName.asString()

            // The generated name is the entity's simple name plus "Dao", so "Session" gives
            // "SessionDao".
            val newDaoName = "${classShortName}Dao"
            var newDaoPackage = classDeclaration.fetchAnnotationArgValue(AutoDao::class, Constants.Annotations.AutoDao.Arguments.PACKAGE_NAME) as String

            // fallback to the room-ex storage package
            if (newDaoPackage.isBlank())
                // A blank packageName puts the generated class in "de.garlenex.roomex.storage".
                newDaoPackage = roomExPackageStorage

            // This is reassigned for every visited class, so each entity gets its own file.
            this.builderFile = FileSpec.builder(newDaoPackage, newDaoName)

            // start new class with name {{ entity.Name }}Dao
            val builderClass = TypeSpec.classBuilder(newDaoName)

            // add room-ex dao
            builderClass.addAnnotation(AnnotationSpec.builder(DaoEx::class).build())

            // make the class abstract
            builderClass.addModifiers(KModifier.ABSTRACT)

            // --- add imports ---
            // import the entity class
            this.builderFile.addImport(entityPackage, classShortName)

            // import the base dao class "RoomExAutoDao" with it's predefined methods
            this.builderFile.addImport(roomExPackageStorage, roomExAutoDaoClassName.removePrefix("$roomExPackageStorage."))

            // --- add methods and properties ---
            builderClass.addFunctions(implementMethods())
            builderClass.addProperties(implementProperties())

            // --- add the class to the new file spec ---
            this.builderFile.addType(builderClass.build())

            // add inheritance for this class by inserting the base class right after the class name
            var builtString = this.builderFile.build().toString()
            val findText = "class $newDaoName"

            // The base class is spliced into the rendered text right after the first "class
            // SessionDao", giving "class SessionDao :
            // de.garlenex.roomex.storage.RoomExAutoDao<Session>() ". This must come after the type
            // is added and the file is built, because only then does the text exist.
            val idx = builtString.indexOf(findText) + findText.length
            // (" : de.garlenex.roomex.storage.RoomExAutoDao<Session>() ")
            builtString = StringBuilder(builtString).insert(idx, " : $roomExAutoDaoClassName<$classShortName>() ").toString()

            // add the generated code to be output
            addNewCodeFile(
                newDaoPackage,
                newDaoName,
                builtString,
                Dependencies(false, *resolver.getAllFiles().toList().toTypedArray())
            )
        }

        // Keeps the result of the base check and adds one rule: the class must also carry Room's
        // Entity. A missing Entity is logged against the declaration and returns false even when
        // the base check passed.
        override fun checkAndLogClassValidation(declaration: KSClassDeclaration): Boolean {
            var ret = super.checkAndLogClassValidation(declaration)

            // is entity for which the class is automatically implemented
            if (!declaration.isAnnotationPresent(Entity::class)) {
                logger.error(
                    "Classes annotated with the \"${AutoDao::class.simpleName}\" must also be annotated with \"${Entity::class.simpleName}\".",
                    declaration)
                ret = false
            }

            return ret
        }
    }
}
