/*
 * Generates, for each abstract class annotated with DaoEx, an abstract Room @Dao subclass named
 * after it with an "Ex" suffix, using KotlinPoet. The visitor first checks the class and its
 * transitive supertypes, then resolves the DAO's entity and scans the entity's properties for
 * relationship annotations. It records them in relationProperties and relationFieldsList, and the
 * method and property builders read that shared state to emit name-based accessors and relation
 * metadata. Abstract Room query, insert, update and delete methods are declared for Room to
 * implement. Other bodies forward to super or db, and CRUD groups appear only for the CRUD
 * interfaces the DAO inherits. The rendered source is patched as text to add the raw-queries
 * supertype before being written.
 */
package de.garlenex.roomex.processor

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.google.devtools.ksp.closestClassDeclaration
import com.google.devtools.ksp.getAllSuperTypes
import com.google.devtools.ksp.isAbstract
import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.symbol.ClassKind
import com.google.devtools.ksp.symbol.KSAnnotation
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import com.google.devtools.ksp.symbol.KSType
import com.squareup.kotlinpoet.AnnotationSpec
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.ParameterSpec
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeName
import com.squareup.kotlinpoet.TypeSpec
import com.squareup.kotlinpoet.TypeVariableName
import de.garlenex.roomex.processor.Constants.roomExCrudCreateInterfaceName
import de.garlenex.roomex.processor.Constants.roomExCrudDeleteInterfaceName
import de.garlenex.roomex.processor.Constants.roomExCrudJoinsInterfaceName
import de.garlenex.roomex.processor.Constants.roomExCrudReadInterfaceName
import de.garlenex.roomex.processor.Constants.roomExCrudUpdateInterfaceName
import de.garlenex.roomex.processor.Constants.roomExDaoClassName
import de.garlenex.roomex.processor.Constants.roomExDatabaseClassName
import de.garlenex.roomex.processor.Constants.roomExInternalDaoInterfaceName
import de.garlenex.roomex.processor.Constants.roomExInternalDaoRawQueriesInterfaceName
import de.garlenex.roomex.processor.Constants.roomExPackageStorage
import de.garlenex.roomex.processor.extensions.kotlinpoet.buildClassName
import de.garlenex.roomex.processor.extensions.kotlinpoet.createConstructorCall
import de.garlenex.roomex.processor.extensions.kotlinpoet.resolveTypeName
import de.garlenex.roomex.processor.extensions.ksp.fetchAnnotationArgValue
import de.garlenex.roomex.processor.extensions.ksp.fetchArgValue
import de.garlenex.roomex.processor.extensions.ksp.resolveName
import de.garlenex.roomex.processor.extensions.resolveName
import de.garlenex.roomex.processor.helper.DaoUtils
import de.garlenex.roomex.processor.helper.relations.RelationUtils
import de.garlenex.roomex.storage.DaoData
import de.garlenex.roomex.storage.DaoEx
import de.garlenex.roomex.storage.EntityRelPropData
import de.garlenex.roomex.storage.IRoomExInternalDao
import de.garlenex.roomex.storage.model.RoomExEntity
import kotlin.reflect.KClass

/**
 * Processor which creates the associated extensions DAO classes for DAO classes annotated with the
 * [DaoEx] annotation.
 */
internal class DaoExProcessor(
    codeGenerator: CodeGenerator,
    logger: KSPLogger,
    options: Map<String, String>,
) : AbstractProcessor(codeGenerator, logger, options) {

    /**
     * DaoEx is the annotation whose classes this processor handles.
     */
    override val annotationClass: Class<DaoEx> = DaoEx::class.java

    /**
     * removePrefix leaves only the simple name, so this is ClassName("de.garlenex.roomex.storage",
     * "RoomExDatabase").
     */
    val dbClassName = ClassName(
        roomExPackageStorage,
        roomExDatabaseClassName.removePrefix("$roomExPackageStorage.")
    )

    /**
     * Renders as <T : RoomExEntity>, the bound shared by the type parameter and the KClass
     * parameter of the generated fetchDaoForEntity.
     */
    val roomExEntityTypeVar = TypeVariableName("T", RoomExEntity::class)

    /**
     * A getter, not a stored value, so every read builds a new DaoExVisitor whose lateinit fields
     * and relation collections start out unset and empty.
     */
    override val visitor get() = DaoExVisitor()

    /**
     * Holds per-class state: visitClassDeclaration fills it in a fixed order, and the implement
     * functions read it afterwards.
     */
    protected inner class DaoExVisitor : Visitor() {

        // Assigned in visitClassDeclaration before the entity's properties are visited; every
        // builder below reads it, so none of them may run before that assignment.
        private lateinit var entityClass: KSClassDeclaration
        // KotlinPoet type of the DAO's entity, used as the parameter and return type of nearly
        // every generated function.
        private lateinit var entityClassTypeName: TypeName

        // Every supertype of the annotated class, including indirect ones. It drives both the
        // validation checks and the choice of which CRUD groups to emit.
        private lateinit var allSuperTypes: Sequence<KSType>

        // Each entry is finished Kotlin source text of the form "name" to EntityRelPropData(...),
        // joined later into the relationFields initializer.
        private val relationFieldsList = mutableListOf<String>()
        // Keyed by the entity's property declaration; the read and write dispatch builders split
        // it into single-valued and collection-valued relations.
        private val relationProperties = mutableMapOf<KSPropertyDeclaration, RelationProperty>()

        // The whole generation runs in one pass: validate, build the class header, collect
        // relation properties, add functions and properties, render, patch the text, then write
        // the file.
        override fun visitClassDeclaration(classDeclaration: KSClassDeclaration, data: Unit) {
            logger.info("Processing DAO: ${classDeclaration.simpleName.getShortName()}")

            // Assigned before the base visit because checkAndLogClassValidation reads
            // allSuperTypes, and reading an unassigned lateinit property throws.
            allSuperTypes = classDeclaration.getAllSuperTypes()

            super.visitClassDeclaration(classDeclaration, data)
            // An invalid class has already had its errors logged, so nothing is generated for it.
            if (!isValidClass) return

            // An annotated FooDao yields an abstract FooDaoEx. It carries @Dao so that Room
            // implements the abstract query, insert, update and delete methods declared below.
            val builderClass = TypeSpec.classBuilder(classDeclaration.simpleName.getShortName() + "Ex")

            builderClass.addAnnotation(AnnotationSpec.builder(Dao::class).build())
            builderClass.addModifiers(KModifier.ABSTRACT)
            // Imports the annotated DAO by its simple name into the generated file.
            builderFile.addImport(
                classDeclaration.packageName.asString(),
                classDeclaration.simpleName.asString()
            )

            // The entity type comes from the DAO's declaration. The !! on the next lines requires
            // that type to resolve to a class declaration.
            val entityClassType = DaoUtils.fetchEntityForDao(classDeclaration)
            entityClassTypeName = entityClassType.resolveTypeName()
            entityClass = entityClassType.declaration.closestClassDeclaration()!!

            // The generated class extends the annotated DAO, which is why the generated bodies can
            // call super.insertEntityWithChildren and similar members, and it implements
            // IRoomExInternalDao for the entity.
            builderClass.superclass(classDeclaration.buildClassName())
            builderClass.addSuperinterface(
                IRoomExInternalDao::class.buildClassName().parameterizedBy(
                    entityClassTypeName
                )
            )

            // Together with the property below, this has the same effect as a "val db" constructor
            // parameter; the generated fetchDaoForEntity reads it.
            builderClass.primaryConstructor(
                FunSpec.constructorBuilder()
                    .addParameter("db", dbClassName)
                    .build()
            )

            // Initialized from the constructor parameter of the same name.
            builderClass.addProperty(
                PropertySpec.builder("db", dbClassName)
                    .initializer("db")
                    .build()
            )

            // Must run before implementMethods and implementProperties, because the
            // property-accessor builders and the relationFields initializer read the state this
            // loop fills.
            entityClass.getAllProperties().forEach {
                visitEntityPropertyDeclaration(it)
            }

            // Functions are built before properties, but both depend only on the state collected
            // above.
            val funSpecs = implementMethods()
            val propSpecs = implementProperties()

            builderClass.addFunctions(funSpecs)
            builderClass.addProperties(propSpecs)

            builderFile.addType(builderClass.build())

            // The rendered text is spliced just ahead of the first occurrence of "
            // IRoomExInternalDao<". The raw-queries interface is written with the entity's simple
            // name as its type argument, matching the abstract rread, rreadAll and rexists methods
            // declared in implementMethods.
            val daoFileContent = builderFile.build().toString()

            // The raw queries interface is inserted as an additional supertype in front of IRoomExInternalDao
            val newFileContentText = StringBuilder(daoFileContent).insert(
                daoFileContent.indexOf(
                    " ${roomExInternalDaoInterfaceName.removePrefix("$roomExPackageStorage.")}<"
                ),
                " $roomExInternalDaoRawQueriesInterfaceName" +
                        "<${entityClassType.declaration.simpleName.getShortName()}>, "
            ).toString()

            // The output file is named after the annotated class plus classPostfix and placed in
            // its package.
            addNewCodeFile(
                packageName = classDeclaration.packageName.asString(),
                fileName = classDeclaration.simpleName.asString() + classPostfix,
                content = newFileContentText,
                classDeclaration.containingFile?.let {
                    // Non-aggregating dependency on the source file of the annotated class. When
                    // that class has no containing file, every file the resolver knows is used
                    // instead.
                    Dependencies(false, it)
                } ?: Dependencies(false, *resolver.getAllFiles().toList().toTypedArray())
            )
        }

        // Collects every generated function. The raw-query methods, fetchDaoForEntity and the four
        // property accessors are always emitted; each CRUD group is added only when its interface
        // appears among allSuperTypes.
        override fun implementMethods(): List<FunSpec> {
            val funSpecs = mutableListOf<FunSpec>()

            // The value must be a String or the cast throws. For an entity annotated
            // @Entity(tableName = "books") the queries below read SELECT * FROM books ..., and a
            // blank name falls back to the class's simple name.
            var tableName = entityClass.fetchAnnotationArgValue(Entity::class, "tableName") as String
            if(tableName.isBlank()) {
                tableName = entityClass.simpleName.asString()
            }

            // IRoomExInternalDaoRawQueries implementation

            funSpecs.add(
                FunSpec.builder("rread")
                    .addModifiers(KModifier.ABSTRACT, KModifier.OVERRIDE, KModifier.SUSPEND)
                    .addParameter("id", Long::class)
                    .returns(entityClassTypeName.copy(nullable = true))
                    .addAnnotation(
                        AnnotationSpec.builder(Query::class).addMember("\"SELECT * FROM $tableName WHERE id = :id\"")
                            .build()
                    )
                    .build()
            )
            // Declared as MutableList so that it matches the generic read-all signature it
            // overrides.
            funSpecs.add(
                FunSpec.builder("rreadAll")
                    .addModifiers(KModifier.ABSTRACT, KModifier.OVERRIDE, KModifier.SUSPEND)
                    .returns(
                        ClassName("kotlin.collections", "MutableList").parameterizedBy(
                            entityClassTypeName
                        )
                    )
                    .addAnnotation(
                        AnnotationSpec.builder(Query::class).addMember("\"SELECT * FROM $tableName\"")
                            .build()
                    )
                    .build()
            )
            // Room maps the 0 or 1 that SELECT EXISTS returns to the Boolean.
            funSpecs.add(
                FunSpec.builder("rexists")
                    .addModifiers(KModifier.ABSTRACT, KModifier.OVERRIDE, KModifier.SUSPEND)
                    .addParameter("id", Long::class)
                    .returns(Boolean::class)
                    .addAnnotation(
                        AnnotationSpec.builder(Query::class).addMember("\"SELECT EXISTS(SELECT * FROM $tableName WHERE id = :id)\"")
                            .build()
                    )
                    .build()
            )

            // A concrete method, not an abstract one. It lets the shared DAO logic reach the DAO
            // of another entity type through the database, for example a child entity type during
            // relation handling.
            funSpecs.add(
                FunSpec.builder("fetchDaoForEntity")
                    .addTypeVariable(roomExEntityTypeVar)
                    .addModifiers(KModifier.OVERRIDE, KModifier.PUBLIC)
                    .returns(
                        ClassName.bestGuess(roomExDaoClassName)
                            .parameterizedBy(roomExEntityTypeVar)
                    )
                    .addParameter(
                        ParameterSpec(
                            name = "entityKClass",
                            type = KClass::class.buildClassName()
                                .parameterizedBy(roomExEntityTypeVar)
                        )
                    )
                    .addCode("return db.fetchDaoForEntity(entityKClass)")
                    .build()
            )

            // Properties

            funSpecs.addAll(implementReadProperties())
            // The property accessors are always generated, even for an entity with no relations,
            // because they implement required overrides. When there are no relations their bodies
            // only throw.
            funSpecs.addAll(implementWriteProperties())

            // CRUD

            if (allSuperTypes.any {
                    // Matching uses resolved names, so any inherited path to the create interface
                    // enables this group.
                    it.declaration.resolveName() == roomExCrudCreateInterfaceName
                }) {
                // Adds the abstract @Insert method and two insertWithChildren overloads.
                funSpecs.addAll(implementCrudCreate())
            }
            if (allSuperTypes.any {
                    it.declaration.resolveName() == roomExCrudReadInterfaceName
                }) {
                // Adds exists, getById, getByIdWithChildren, getAll and both loadChildren
                // overloads.
                funSpecs.addAll(implementCrudRead())
            }
            if (allSuperTypes.any {
                    it.declaration.resolveName() == roomExCrudUpdateInterfaceName
                }) {
                // Adds the abstract @Update method and both updateWithChildren overloads.
                funSpecs.addAll(implementCrudUpdate())
            }
            if (allSuperTypes.any {
                    it.declaration.resolveName() == roomExCrudDeleteInterfaceName
                }) {
                // Adds the abstract @Delete method plus the id-based delete, deleteWithChildren
                // and deleteChildren.
                funSpecs.addAll(implementCrudDelete())
            }
            if (allSuperTypes.any {
                    it.declaration.resolveName() == roomExCrudJoinsInterfaceName
                }) {
                // Adds the functions that add and remove join rows for relation fields.
                funSpecs.addAll(implementCrudJoins())
            }

            // The order of the list fixes the order of the functions in the generated source.
            return funSpecs
        }

        // Only insert is left abstract for Room to implement; the two insertWithChildren overloads
        // forward to super.insertEntityWithChildren with named arguments.
        private fun implementCrudCreate(): List<FunSpec> {
            val funSpecs = mutableListOf<FunSpec>()

            // Room's @Insert returns the new row id as Long.
            funSpecs.add(
                FunSpec.builder("insert")
                    .addModifiers(
                        KModifier.PUBLIC,
                        KModifier.OVERRIDE,
                        KModifier.SUSPEND,
                        KModifier.ABSTRACT
                    )
                    .addAnnotation(
                        Insert::class.buildClassName()
                    )
                    .addParameter("entity", entityClassTypeName)
                    .returns(Long::class)
                    .build()
            )
            // Overload without fields; the call omits the fields argument.
            funSpecs.add(
                FunSpec.builder("insertWithChildren")
                    .addModifiers(KModifier.PUBLIC, KModifier.OVERRIDE, KModifier.SUSPEND)
                    .addParameter("entity", entityClassTypeName)
                    .addParameter("recursively", Boolean::class)
                    .returns(Long::class)
                    .addCode(
                        "return super.insertEntityWithChildren(" + System.lineSeparator() +
                                "    entity = entity," + System.lineSeparator() +
                                "    recursively = recursively)"
                    )
                    .build()
            )
            // The vararg fields are passed straight on as the array parameter fields, with no
            // spread operator.
            funSpecs.add(
                FunSpec.builder("insertWithChildren")
                    .addModifiers(KModifier.PUBLIC, KModifier.OVERRIDE, KModifier.SUSPEND)
                    .addParameter("entity", entityClassTypeName)
                    .addParameter("recursively", Boolean::class)
                    .addParameter("fields", String::class, KModifier.VARARG)
                    .returns(Long::class)
                    .addCode(
                        "return super.insertEntityWithChildren(" + System.lineSeparator() +
                                "    entity = entity," + System.lineSeparator() +
                                "    recursively = recursively," + System.lineSeparator() +
                                "    fields = fields)"
                    )
                    .build()
            )

            return funSpecs
        }

        // Every method in this group is concrete and forwards to an inherited super method of the
        // same purpose.
        private fun implementCrudRead(): List<FunSpec> {
            val funSpecs = mutableListOf<FunSpec>()

            funSpecs.add(
                FunSpec.builder("exists")
                    .addModifiers(KModifier.PUBLIC, KModifier.OVERRIDE, KModifier.SUSPEND)
                    .addParameter("id", Long::class)
                    .returns(Boolean::class)
                    .addCode(
                        "return super.existsEntity(" + System.lineSeparator() +
                                "    id = id)"
                    )
                    .build()
            )

            // Returns a nullable entity, so a missing id gives null rather than an exception.
            funSpecs.add(
                FunSpec.builder("getById")
                    .addModifiers(KModifier.PUBLIC, KModifier.OVERRIDE, KModifier.SUSPEND)
                    .addParameter("id", Long::class)
                    .returns(entityClassTypeName.copy(nullable = true))
                    .addCode(
                        "return super.getEntityById(" + System.lineSeparator() +
                                "    id = id)"
                    )
                    .build()
            )

            // Unlike insert and loadChildren, the id read exists only in the form with fields.
            funSpecs.add(
                FunSpec.builder("getByIdWithChildren")
                    .addModifiers(KModifier.PUBLIC, KModifier.OVERRIDE, KModifier.SUSPEND)
                    .addParameter("id", Long::class)
                    .addParameter("recursively", Boolean::class)
                    .addParameter("fields", String::class, KModifier.VARARG)
                    .returns(entityClassTypeName.copy(nullable = true))
                    .addCode(
                        "return super.getEntityByIdWithChildren(" + System.lineSeparator() +
                                "    id = id, " + System.lineSeparator() +
                                "    recursively = recursively," + System.lineSeparator() +
                                "    fields = fields)"
                    )
                    .build()
            )

            // The result of getAllEntities goes through a local value before it is returned, and
            // the return type is MutableList of the entity.
            funSpecs.add(
                FunSpec.builder("getAll")
                    .addModifiers(KModifier.PUBLIC, KModifier.OVERRIDE, KModifier.SUSPEND)
                    .returns(
                        ClassName("kotlin.collections", "MutableList")
                            .parameterizedBy(entityClassTypeName)
                    )
                    .addCode("val ls = super.getAllEntities()\nreturn ls")
                    .build()
            )

            // The two loadChildren overloads differ only in the vararg fields parameter.
            funSpecs.add(
                FunSpec.builder("loadChildren")
                    .addModifiers(KModifier.PUBLIC, KModifier.OVERRIDE, KModifier.SUSPEND)
                    .addParameter("entity", entityClassTypeName)
                    .addParameter("recursively", Boolean::class)
                    .returns(entityClassTypeName)
                    .addCode(
                        "return super.loadEntityChildren(" + System.lineSeparator() +
                                "    entity = entity, " + System.lineSeparator() +
                                "    recursively = recursively)"
                    )
                    .build()
            )

            // This form passes fields along to the super call.
            funSpecs.add(
                FunSpec.builder("loadChildren")
                    .addModifiers(KModifier.PUBLIC, KModifier.OVERRIDE, KModifier.SUSPEND)
                    .addParameter("entity", entityClassTypeName)
                    .addParameter("recursively", Boolean::class)
                    .addParameter("fields", String::class, KModifier.VARARG)
                    .returns(entityClassTypeName)
                    .addCode(
                        "return super.loadEntityChildren(" + System.lineSeparator() +
                                "    entity = entity, " + System.lineSeparator() +
                                "    recursively = recursively," + System.lineSeparator() +
                                "    fields = fields)"
                    )
                    .build()
            )

            return funSpecs
        }

        // update is left abstract for Room's @Update, with no declared return type, so it returns
        // Unit.
        private fun implementCrudUpdate(): List<FunSpec> {
            val funSpecs = mutableListOf<FunSpec>()

            funSpecs.add(
                FunSpec.builder("update")
                    .addModifiers(
                        KModifier.PUBLIC,
                        KModifier.OVERRIDE,
                        KModifier.SUSPEND,
                        KModifier.ABSTRACT
                    )
                    .addAnnotation(
                        Update::class.buildClassName()
                    )
                    .addParameter("entity", entityClassTypeName)
                    .build()
            )
            // The removeIfNull and removeFromList flags pass through unchanged to
            // super.updateEntityWithChildren.
            funSpecs.add(
                FunSpec.builder("updateWithChildren")
                    .addModifiers(KModifier.PUBLIC, KModifier.OVERRIDE, KModifier.SUSPEND)
                    .addParameter("entity", entityClassTypeName)
                    .addParameter("removeIfNull", Boolean::class)
                    .addParameter("removeFromList", Boolean::class)
                    .addParameter("recursively", Boolean::class)
                    .addCode(
                        "return super.updateEntityWithChildren(" + System.lineSeparator() +
                                "    entity = entity, " + System.lineSeparator() +
                                "    removeIfNull = removeIfNull, " + System.lineSeparator() +
                                "    removeFromList = removeFromList," + System.lineSeparator() +
                                "    recursively = recursively)"
                    )
                    .build()
            )

            // Identical to the overload above except that it also forwards the vararg fields.
            funSpecs.add(
                FunSpec.builder("updateWithChildren")
                    .addModifiers(KModifier.PUBLIC, KModifier.OVERRIDE, KModifier.SUSPEND)
                    .addParameter("entity", entityClassTypeName)
                    .addParameter("removeIfNull", Boolean::class)
                    .addParameter("removeFromList", Boolean::class)
                    .addParameter("recursively", Boolean::class)
                    .addParameter("fields", String::class, KModifier.VARARG)
                    .addCode(
                        "return super.updateEntityWithChildren(" + System.lineSeparator() +
                                "    entity = entity, " + System.lineSeparator() +
                                "    removeIfNull = removeIfNull, " + System.lineSeparator() +
                                "    removeFromList = removeFromList, " + System.lineSeparator() +
                                "    recursively = recursively," + System.lineSeparator() +
                                "    fields = fields)"
                    )
                    .build()
            )

            // No update-by-id variant is generated.
            return funSpecs
        }

        // Room implements the annotated delete, which returns the count of deleted rows as Int.
        private fun implementCrudDelete(): List<FunSpec> {
            val funSpecs = mutableListOf<FunSpec>()

            // Abstract @Delete taking the entity.
            funSpecs.add(
                FunSpec.builder("delete")
                    .addModifiers(
                        KModifier.PUBLIC,
                        KModifier.OVERRIDE,
                        KModifier.SUSPEND,
                        KModifier.ABSTRACT
                    )
                    .addAnnotation(
                        Delete::class.buildClassName()
                    )
                    .addParameter("entity", entityClassTypeName)
                    .returns(Int::class)
                    .build()
            )

            // Overload on parameter type: this delete takes a Long id and forwards to
            // super.deleteEntity.
            funSpecs.add(
                FunSpec.builder("delete")
                    .addModifiers(KModifier.PUBLIC, KModifier.OVERRIDE, KModifier.SUSPEND)
                    .addParameter("id", Long::class)
                    .addCode(
                        "return super.deleteEntity(" + System.lineSeparator() +
                                "    id = id)"
                    )
                    .build()
            )

            // Returns Int like the Room delete, forwarding the entity, recursively and fields.
            funSpecs.add(
                FunSpec.builder("deleteWithChildren")
                    .addModifiers(KModifier.PUBLIC, KModifier.OVERRIDE, KModifier.SUSPEND)
                    .addParameter("entity", entityClassTypeName)
                    .addParameter("recursively", Boolean::class)
                    .addParameter("fields", String::class, KModifier.VARARG)
                    .returns(Int::class)
                    .addCode(
                        "return super.deleteEntityWithChildren(" + System.lineSeparator() +
                                "    entity = entity, " + System.lineSeparator() +
                                "    recursively = recursively, " + System.lineSeparator() +
                                "    fields = fields)"
                    )
                    .build()
            )

            // Separate from deleteWithChildren; the clearFromEntity flag is passed through
            // alongside recursively and fields.
            funSpecs.add(
                FunSpec.builder("deleteChildren")
                    .addModifiers(KModifier.PUBLIC, KModifier.OVERRIDE, KModifier.SUSPEND)
                    .addParameter("entity", entityClassTypeName)
                    .addParameter("recursively", Boolean::class)
                    .addParameter("clearFromEntity", Boolean::class)
                    .addParameter("fields", String::class, KModifier.VARARG)
                    .addCode(
                        "return super.deleteEntityChildren(" + System.lineSeparator() +
                                "    entity = entity, " + System.lineSeparator() +
                                "    recursively = recursively, " + System.lineSeparator() +
                                "    clearFromEntity = clearFromEntity," + System.lineSeparator() +
                                "    fields = fields)"
                    )
                    .build()
            )

            // Four delete functions in all, one of them abstract.
            return funSpecs
        }

        // Children are typed as plain RoomExEntity, not the child entity type, and fieldName names
        // the relation on the parent.
        private fun implementCrudJoins(): List<FunSpec> {
            val funSpecs = mutableListOf<FunSpec>()

            // Single-child join.
            funSpecs.add(
                FunSpec.builder("addJoin")
                    .addModifiers(KModifier.PUBLIC, KModifier.OVERRIDE, KModifier.SUSPEND)
                    .addParameter("entity", entityClassTypeName)
                    .addParameter("child", RoomExEntity::class.buildClassName())
                    .addParameter("fieldName", String::class)
                    .addCode(
                        "return super.addEntityJoin(" + System.lineSeparator() +
                                "    entity = entity, " + System.lineSeparator() +
                                "    child = child, " + System.lineSeparator() +
                                "    fieldName = fieldName)"
                    )
                    .build()
            )

            // children is typed as a read-only List here, while the list accessors use
            // MutableList.
            funSpecs.add(
                FunSpec.builder("addJoins")
                    .addModifiers(KModifier.PUBLIC, KModifier.OVERRIDE, KModifier.SUSPEND)
                    .addParameter("entity", entityClassTypeName)
                    .addParameter(
                        "children",
                        List::class.buildClassName()
                            .parameterizedBy(RoomExEntity::class.buildClassName())
                    )
                    .addParameter("fieldName", String::class)
                    .addCode(
                        "return super.addEntityJoins(" + System.lineSeparator() +
                                "    entity = entity, " + System.lineSeparator() +
                                "    children = children, " + System.lineSeparator() +
                                "    fieldName = fieldName)"
                    )
                    .build()
            )

            // Mirrors addJoin with super.removeEntityJoin.
            funSpecs.add(
                FunSpec.builder("removeJoin")
                    .addModifiers(KModifier.PUBLIC, KModifier.OVERRIDE, KModifier.SUSPEND)
                    .addParameter("entity", entityClassTypeName)
                    .addParameter("child", RoomExEntity::class.buildClassName())
                    .addParameter("fieldName", String::class)
                    .addCode(
                        "return super.removeEntityJoin(" + System.lineSeparator() +
                                "    entity = entity, " + System.lineSeparator() +
                                "    child = child, " + System.lineSeparator() +
                                "    fieldName = fieldName)"
                    )
                    .build()
            )

            // Mirrors addJoins with super.removeEntityJoins.
            funSpecs.add(
                FunSpec.builder("removeJoins")
                    .addModifiers(KModifier.PUBLIC, KModifier.OVERRIDE, KModifier.SUSPEND)
                    .addParameter("entity", entityClassTypeName)
                    .addParameter(
                        "children",
                        List::class.buildClassName()
                            .parameterizedBy(RoomExEntity::class.buildClassName())
                    )
                    .addParameter("fieldName", String::class)
                    .addCode(
                        "return super.removeEntityJoins(" + System.lineSeparator() +
                                "    entity = entity, " + System.lineSeparator() +
                                "    children = children, " + System.lineSeparator() +
                                "    fieldName = fieldName)"
                    )
                    .build()
            )

            // Forwards only the entity and the vararg fields to super.removeEntityJoinsIfNull.
            funSpecs.add(
                FunSpec.builder("removeJoinsIfNull")
                    .addModifiers(KModifier.PUBLIC, KModifier.OVERRIDE, KModifier.SUSPEND)
                    .addParameter("entity", entityClassTypeName)
                    .addParameter("fields", String::class, KModifier.VARARG)
                    .addCode(
                        "return super.removeEntityJoinsIfNull(" + System.lineSeparator() +
                                "    entity = entity, " + System.lineSeparator() +
                                "    fields = fields)"
                    )
                    .build()
            )

            // Five join functions are returned.
            return funSpecs
        }

        // Generates readPropertySingle and readPropertyList, which map a property name to the
        // entity's relation field. For a single relation named author the generated branch is
        // "author" -> entity.author; an unknown name throws IllegalArgumentException.
        private fun implementReadProperties(): List<FunSpec> {
            val funSpecs = mutableListOf<FunSpec>()

            // Read: Single
            val builderReadSingle = FunSpec.builder("readPropertySingle")
                .addModifiers(KModifier.OVERRIDE, KModifier.PUBLIC)
                .returns(RoomExEntity::class.buildClassName().copy(nullable = true))
                .addParameter("entity", entityClassTypeName)
                .addParameter("name", String::class)

            // Used only to test for emptiness; the loop below filters relationProperties again
            // itself.
            val destination = relationProperties.filter {
                !it.value.isCollection
            }

            // With no single-valued relations, a when with only an else branch would be pointless,
            // so the body is just the throw.
            if (destination.isNotEmpty()) {
                builderReadSingle.beginControlFlow("return when(name)")

                // Casts are added only when the declared property type differs from the entity it
                // resolves to. For example, a property declared as an interface type but mapped to
                // an entity class gets "as <entity qualified name>?".
                relationProperties.forEach {
                    if (!it.value.isCollection) {
                        if (it.value.needsCast()) {
                            builderReadSingle.addStatement("\"${it.key.simpleName.asString()}\" -> entity.${it.key.simpleName.asString()} as ${it.value.entityType.declaration.resolveName()}?")
                        } else {
                            builderReadSingle.addStatement("\"${it.key.simpleName.asString()}\" -> entity.${it.key.simpleName.asString()}")
                        }
                    }
                }

                // The else branch closes the when so that it is exhaustive over String.
                builderReadSingle.addStatement(
                    "else -> throw IllegalArgumentException(\"An invalid property name has been passed: \" + name)"
                ).endControlFlow()
            } else {
                // Generated when the entity has no single-valued relations.
                builderReadSingle.addStatement("throw IllegalArgumentException(\"An invalid property name has been passed: \" + name)")
            }

            // Added even when its body only throws, because the method is an override.
            funSpecs.add(
                builderReadSingle.build()
            )

            // Read: List

            val builderReadList = FunSpec.builder("readPropertyList")
                .addAnnotation(
                    AnnotationSpec.builder(Suppress::class)
                        .addMember("names = [\"unchecked_cast\"]")
                        .build()
                )
                .addModifiers(KModifier.OVERRIDE, KModifier.PUBLIC)
                .returns(
                    List::class.buildClassName()
                        .parameterizedBy(
                            RoomExEntity::class.buildClassName()
                        ).copy(nullable = true)
                )
                .addParameter("entity", entityClassTypeName)
                .addParameter("name", String::class)

            // Collection relations are those whose declared type has a type argument (see
            // propertyInnerType).
            val destinationList = relationProperties.filter {
                it.value.isCollection
            }

            // Same structure as readPropertySingle, but it returns the list and suppresses the
            // unchecked cast that the generic casts below produce.
            if (destinationList.isNotEmpty()) {
                builderReadList.beginControlFlow("return when(name)")

                // When the element type differs from the entity type, the field is cast to
                // MutableList<RoomExEntity>? to fit the declared List<RoomExEntity>? return type.
                destinationList.forEach {
                    if (it.value.needsCast()) {
                        builderReadList.addStatement("\"${it.key.simpleName.asString()}\" -> entity.${it.key.simpleName.asString()} as MutableList<RoomExEntity>?")
                    } else {
                        builderReadList.addStatement("\"${it.key.simpleName.asString()}\" -> entity.${it.key.simpleName.asString()}")
                    }
                }

                // Unknown names throw, just as in the single-valued reader.
                builderReadList.addStatement(
                    "else -> throw IllegalArgumentException(\"An invalid property name has been passed: \" + name)"
                ).endControlFlow()
            } else {
                // Generated when the entity has no collection relations.
                builderReadList.addStatement("throw IllegalArgumentException(\"An invalid property name has been passed: \" + name)")
            }

            // Two read functions are returned.
            funSpecs.add(
                builderReadList.build()
            )

            return funSpecs
        }

        // Generates writePropertySingle and writePropertyList. They assign a RoomExEntity value to
        // the named relation field of the entity, casting to the field's own type; an unknown name
        // throws IllegalArgumentException.
        private fun implementWriteProperties(): List<FunSpec> {
            val funSpecs = mutableListOf<FunSpec>()

            // Write: Single
            val builderWriteSingle = FunSpec.builder("writePropertySingle")
                .addModifiers(KModifier.OVERRIDE, KModifier.PUBLIC)
                .addParameter("entity", entityClassTypeName)
                .addParameter("name", String::class)
                .addParameter(
                    "value", RoomExEntity::class.buildClassName().copy(nullable = true)
                )

            // Used only to test for emptiness; the loop below filters again.
            val destination = relationProperties.filter {
                !it.value.isCollection
            }

            // A when statement rather than an expression, since the writers return Unit.
            if (destination.isNotEmpty()) {
                builderWriteSingle.beginControlFlow("when(name)")

                // The cast is always emitted here, because the value parameter is the general
                // RoomExEntity? type. For example, "author" -> entity.author = value as <entity
                // name>?.
                relationProperties.forEach {
                    if (!it.value.isCollection) {
                        builderWriteSingle.addStatement(
                            "\"${it.key.simpleName.asString()}\" -> entity.${it.key.simpleName.asString()} = value as" +
                                    " ${it.value.entityType.declaration.resolveName()}?"
                        )
                    }
                }

                // The else branch throws for unknown names.
                builderWriteSingle.addStatement(
                    "else -> throw IllegalArgumentException(\"An invalid property name has been passed: \" + name)"
                ).endControlFlow()
            } else {
                // Generated when the entity has no single-valued relations.
                builderWriteSingle.addStatement("throw IllegalArgumentException(\"An invalid property name has been passed: \" + name)")
            }

            // Unit is set explicitly, after the body is built.
            funSpecs.add(builderWriteSingle.returns(Unit::class).build())

            // Write: List
            val builderWriteList = FunSpec.builder("writePropertyList")
                .addAnnotation(
                    AnnotationSpec.builder(Suppress::class)
                        .addMember("names = [\"unchecked_cast\"]")
                        .build()
                )
                .addModifiers(KModifier.OVERRIDE, KModifier.PUBLIC)
                .addParameter("entity", entityClassTypeName)
                .addParameter("name", String::class)
                .addParameter(
                    "value",
                    ClassName("kotlin.collections", "MutableList")
                        .parameterizedBy(RoomExEntity::class.buildClassName()).copy(nullable = true)
                )

            // Only collection relations get list-writer branches.
            val destinationList = relationProperties.filter {
                it.value.isCollection
            }

            // Each branch casts the MutableList<RoomExEntity>? value to MutableList of the
            // property's element type, which is unchecked, hence the suppression annotation.
            if (destinationList.isNotEmpty()) {
                builderWriteList.beginControlFlow("when(name)")

                // propertyInnerType is non-null here because isCollection is defined as that value
                // being non-null.
                relationProperties.forEach {
                    if (it.value.isCollection) {
                        builderWriteList.addStatement(
                            "\"${it.key.simpleName.asString()}\" -> entity.${it.key.simpleName.asString()} = value as" +
                                    " MutableList<${it.value.propertyInnerType!!.resolveTypeName()}>?"
                        )
                    }
                }

                // Unknown names throw, as in the other accessors.
                builderWriteList.addStatement(
                    "else -> throw IllegalArgumentException(\"An invalid property name has been passed: \" + name)"
                ).endControlFlow()
            } else {
                // Generated when the entity has no collection relations.
                builderWriteList.addStatement("throw IllegalArgumentException(\"An invalid property name has been passed: \" + name)")
            }

            // Both write functions return Unit.
            funSpecs.add(builderWriteList.returns(Unit::class).build())

            return funSpecs
        }

        // Builds the relationFields and daoData overrides as source-text initializers from state
        // gathered during the property visit and from the collector's resolved symbols.
        override fun implementProperties(): List<PropertySpec> {
            val propSpecs = mutableListOf<PropertySpec>()

            // Each relationFieldsList entry is placed on its own line inside mapOf(...); an entity
            // without relations yields mapOf().
            propSpecs.add(
                PropertySpec.builder(
                    "relationFields",
                    Map::class.buildClassName()
                        .parameterizedBy(
                            String::class.buildClassName(),
                            EntityRelPropData::class.buildClassName()
                        )
                )
                    .initializer(
                        "mapOf(${
                            relationFieldsList.joinToString {
                                System.lineSeparator() + "    " + it
                            }
                        })"
                    )
                    .addModifiers(KModifier.OVERRIDE, KModifier.PROTECTED)
                    .build()
            )

            // The !! requires the collector to have registered this entity's star-projected type
            // beforehand. Each key/value pair is rendered as "key" to value, with the value taken
            // as source text.
            val relations = CollectorProcessor.ResolvedSymbols.allEntitiesWithRelations[entityClass.asStarProjectedType()]!!
                .map {
                    "\"${it.key}\" to ${it.value}"
                }.joinToString {
                    // Relations are indented one level deeper than the DaoData arguments.
                    System.lineSeparator() + "        " + it
                }

            // Emits DaoData(entityClass = Book::class, entityTableName = "books", relations =
            // listOf(...)) for an entity Book with table books, using the trimmed table-name
            // lookup.
            propSpecs.add(
                PropertySpec.builder(
                    "daoData",
                    DaoData::class.buildClassName()
                )
                    .initializer(
                        "DaoData(entityClass = ${entityClass.simpleName.getShortName()}::class, " + System.lineSeparator()
                                + "    entityTableName = \"${fetchEntityTableName(entityClass)}\""
                                + ",${System.lineSeparator()}    relations = listOf($relations)"
                                + ")"
                    )
                    .addModifiers(KModifier.OVERRIDE, KModifier.PUBLIC)
                    .build()
            )

            // Two properties are returned.
            return propSpecs
        }

        /**
         * Called on any KSPropertyDeclaration to check whether it is a relationship property.
         */
        private fun visitEntityPropertyDeclaration(property: KSPropertyDeclaration) {
            // Validate whether it's a relation property
            val annotation = getRelationshipAnnotation(property) ?: return
            // Only the second component, the resolved child entity type, is used; resolution is
            // checked against every entity known to the collector and its interface mapping.
            val (_, childEntityType) = RelationUtils.fetchEntityTypeForProperty(
                property,
                CollectorProcessor.ResolvedSymbols.allEntitiesWithRelations.keys,
                CollectorProcessor.ResolvedSymbols.entityInterfaceMapping
            )
            // An unresolvable relation is logged as a compile error and skipped, so it appears in
            // neither relationProperties nor relationFieldsList.
            if (childEntityType == null) {
                logger.error(
                    "Unable to resolve property ${property.simpleName.asString()} to an entity.",
                    property
                )
                return
            }

            // mappedWith must be a String. Cascade is inserted verbatim via toString, so its
            // string form must already be valid Kotlin source.
            val mappedWith = annotation.fetchArgValue(Constants.Annotations.Relations.Arguments.MAPPED_WITH) as String
            val cascade = annotation.fetchArgValue(Constants.Annotations.Relations.Arguments.CASCADE).toString()

            // The relation table name is derived from the parent entity, child entity, property
            // and mappedWith value.
            val relTableName = RelationUtils.fetchRelationTableName(
                entityClass, childEntityType.declaration as KSClassDeclaration, property, mappedWith
            )

            // Imports the child entity so that simple names in the generated accessor code
            // resolve.
            builderFile.addImport(
                childEntityType.declaration.packageName.asString(),
                childEntityType.declaration.simpleName.asString()
            )

            // Add to list of all relation properties
            val rawPropType = property.type.resolve()

            // Any generic declared type counts as a collection. MutableList<Book> gives an inner
            // type of Book, while a non-generic type such as Book? gives null and so a
            // single-valued relation.
            val propertyInnerType = if (rawPropType.arguments.any()) {
                rawPropType.arguments.first().type?.resolve()
            } else {
                null
            }

            // Keyed by declaration, so a property visited twice overwrites its earlier entry here,
            // though it would be appended to relationFieldsList again.
            relationProperties[property] = RelationProperty(
                childEntityType,
                rawPropType,
                propertyInnerType
            )

            // Adds an entry such as "books" to
            // EntityRelPropData(kotlin.collections.MutableList::class, Book::class, "<rel table>",
            // "<mappedWith>", <cascade>, "<child table>"). Removing "?" keeps a nullable child
            // type valid in a ::class literal.
            relationFieldsList.add(
                "\"${property.simpleName.asString()}\" to ${
                    EntityRelPropData::class.buildClassName()
                        .createConstructorCall(
                            "${rawPropType.declaration.qualifiedName?.asString()}::class",
                            "$childEntityType::class".replace("?", ""),
                            "\"" + relTableName + "\"",
                            "\"" + mappedWith + "\"",
                            cascade,
                            "\"${fetchEntityTableName(childEntityType.declaration as KSClassDeclaration)}\""
                        )
                }"
            )
        }

        // A blank tableName falls back to the class's simple name. A given name
        // is trimmed, so surrounding spaces never reach the generated table name.
        private fun fetchEntityTableName(entityClass: KSClassDeclaration): String {
            // The cast requires the tableName argument to be a String.
            val tableName = entityClass.fetchAnnotationArgValue(
                Entity::class,
                "tableName"
            ) as String
            return if (tableName.isBlank()) {
                // Uses the simple class name, not the qualified one.
                entityClass.resolveName(simpleName = true)
            } else {
                tableName.trim()
            }
        }

        // All three checks run even after one fails, so every problem with the class is logged in
        // the same build; the result is true only if none failed.
        override fun checkAndLogClassValidation(declaration: KSClassDeclaration): Boolean {
            var isValid = true

            // Rejects interfaces, objects and concrete classes alike; only an abstract class
            // passes.
            if (!(declaration.classKind == ClassKind.CLASS && declaration.isAbstract())) {
                logger.error(
                    "Annotation \"${DaoEx::class.simpleName}\" can only be used on abstract classes.",
                    declaration
                )
                isValid = false
            }

            // The class must have the RoomEx DAO type somewhere in its supertype chain, compared
            // by rendered class name.
            if (allSuperTypes
                    .none { it.declaration.buildClassName().toString() == roomExDaoClassName }
            ) {
                // Logged against the declaration so the error points at the annotated class.
                logger.error(
                    "Classes annotated with the \"${DaoEx::class.simpleName}\" annotation must have the \"$roomExDaoClassName\" supertype.",
                    declaration
                )
                isValid = false
            }

            // The generated subclass carries @Dao itself, so the annotated class or any supertype
            // annotated with @Dao is rejected.
            if (allSuperTypes
                    .flatMap {
                        // The class's own annotations are added to its supertypes' annotations
                        // before matching against @Dao.
                        it.declaration.annotations
                    }.plus(declaration.annotations).any { it.resolveName() == Dao::class.resolveName() }
            ) {
                logger.error(
                    "Classes annotated with the \"${DaoEx::class.simpleName}\" can not also be annotated with \"${Dao::class.simpleName}\".",
                    declaration
                )
                isValid = false
            }

            // False if any check failed.
            return isValid
        }

        // Returns the first relationship annotation found; any further relationship annotations on
        // the same property are ignored.
        private fun getRelationshipAnnotation(property: KSPropertyDeclaration): KSAnnotation? {
            return property.annotations.firstOrNull {
                it.resolveName() in Constants.Annotations.Relations.relationshipAnnotations.values
            }
        }

        // For one relation property, holds the entity it resolves to, the declared type and, for
        // collections, that type's first type argument.
        private inner class RelationProperty(
            val entityType: KSType,
            val propertyType: KSType,
            val propertyInnerType: KSType?,
        ) {
            /**
             * A non-null inner type, meaning a generic declared type, marks a collection relation.
             */
            val isCollection = propertyInnerType != null

            /**
             * Compares resolved names. For a collection the element type is compared with the
             * entity; otherwise the declared type is. A difference means the generated reader
             * needs a cast.
             */
            fun needsCast(): Boolean {
                return if (isCollection) {
                    entityType.declaration.resolveName() != propertyInnerType!!.declaration.resolveName()
                } else {
                    entityType.declaration.resolveName() != propertyType.declaration.resolveName()
                }
            }
        }
    }
}
