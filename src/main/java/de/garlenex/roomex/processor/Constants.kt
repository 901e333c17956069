/*
 * Holds the compile-time strings the processors share: package names, each built by appending a
 * segment to its parent package; fully qualified names of runtime classes and interfaces that
 * generated code refers to; and names of annotation arguments. AutoDaoProcessor, for example, uses
 * roomExPackageStorage as its fallback package and splices roomExAutoDaoClassName into each
 * generated DAO.
 */
package de.garlenex.roomex.processor

import de.garlenex.roomex.storage.model.relation.ManyToManyEx
import de.garlenex.roomex.storage.model.relation.ManyToOneEx
import de.garlenex.roomex.storage.model.relation.OneToManyEx
import de.garlenex.roomex.storage.model.relation.OneToOneEx
import kotlin.reflect.KClass

object Constants {
    const val roomExPackageUrl = "de.garlenex"
    const val roomExPackageProject = "de.garlenex.roomex"
    /**
     * Each package extends the one above it, so roomExPackageRelations resolves to
     * "de.garlenex.roomex.storage.model.relation".
     */
    const val roomExPackageStorage = "$roomExPackageProject.storage"
    const val roomExPackageCrud = "$roomExPackageStorage.crud"
    const val roomExPackageModel = "$roomExPackageStorage.model"
    const val roomExPackageRelations = "$roomExPackageModel.relation"


    /**
     * Fully qualified names are kept as plain strings, so a processor can write them straight into
     * generated source text.
     */
    const val roomExEntityClassName = "$roomExPackageModel.RoomExEntity"
    const val roomExDaoClassName = "$roomExPackageStorage.RoomExDao"
    /**
     * AutoDaoProcessor strips the "de.garlenex.roomex.storage." prefix to import the simple name
     * "RoomExAutoDao". It also inserts the full name with the entity as type argument, giving
     * "RoomExAutoDao<Session>()" for Session.
     */
    const val roomExAutoDaoClassName = "$roomExPackageStorage.RoomExAutoDao"
    const val roomExInternalDaoInterfaceName = "$roomExPackageStorage.IRoomExInternalDao"
    const val roomExInternalDaoRawQueriesInterfaceName = "$roomExPackageStorage.IRoomExInternalDaoRawQueries"
    const val roomExDaoInterfaceName = "$roomExPackageStorage.IRoomExDao"
    const val roomExDatabaseClassName = "$roomExPackageStorage.RoomExDatabase"
    const val roomExDbBaseClassName = "$roomExPackageStorage.RoomExDbBase"
    const val roomExCrudCreateInterfaceName = "$roomExPackageCrud.ICreate"
    const val roomExCrudReadInterfaceName = "$roomExPackageCrud.IRead"
    const val roomExCrudUpdateInterfaceName = "$roomExPackageCrud.IUpdate"
    const val roomExCrudDeleteInterfaceName = "$roomExPackageCrud.IDelete"
    const val roomExCrudJoinsInterfaceName = "$roomExPackageCrud.IJoins"
    object Annotations {
        /**
         * relationshipAnnotations pairs each of the four relation annotation classes with its
         * qualified name, taken from the class itself so the string follows the class.
         */
        object Relations {

            //#region Relationship Annotations
            internal val relationshipAnnotations: Map<KClass<out Annotation>, String> = mapOf(
                OneToOneEx::class to OneToOneEx::class.qualifiedName!!,
                OneToManyEx::class to OneToManyEx::class.qualifiedName!!,
                ManyToOneEx::class to ManyToOneEx::class.qualifiedName!!,
                ManyToManyEx::class to ManyToManyEx::class.qualifiedName!!
            )
            //#endregion Relationship Annotations

            //#region Arguments
            object Arguments {
                const val ENTITY_CLASS = "entityKClass"
                const val CASCADE = "cascade"
                const val NAME = "name"
                const val MAPPED_WITH = "mappedWith"
            }
            //#endregion Arguments
        }

        object AutoDao {

            //#region Arguments
            object Arguments {
                const val PACKAGE_NAME = "packageName"
            }
            //#endregion Arguments
        }

        object RoomExDb {

            //#region Arguments
            object Arguments {
                const val VERSION = "version"
                const val EXPORT_SCHEMA = "exportSchema"
            }
            //#endregion Arguments
        }
    }
}
