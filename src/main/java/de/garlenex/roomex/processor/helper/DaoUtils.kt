/*
 * Finds the @Entity type a DAO class works on. It reads the first type argument of the DAO's
 * RoomEx DAO supertype. If that argument's class is not annotated with @Entity, it follows the
 * argument's declaration parent to another supertype and searches that supertype's arguments,
 * repeating until an @Entity class is found.
 */
package de.garlenex.roomex.processor.helper

import androidx.room.Entity
import com.google.devtools.ksp.closestClassDeclaration
import com.google.devtools.ksp.getAllSuperTypes
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSType
import de.garlenex.roomex.processor.Constants.roomExDaoClassName
import de.garlenex.roomex.processor.extensions.ksp.isAnnotationPresent
import de.garlenex.roomex.processor.extensions.ksp.resolveName

/**
 * Utils for Dao-processing
 */
object DaoUtils {

    /**
     * Fetches the entity for which a [dao] is implemented
     */
    fun fetchEntityForDao(dao: KSClassDeclaration): KSType {
        // All supertypes are gathered once and used by both the first lookup and the walk below.
        val daoSuperTypes = dao.getAllSuperTypes()

        val posOfRoomExDao =
            daoSuperTypes.indexOfFirst { it.declaration.resolveName() == roomExDaoClassName }
        // If the DAO has no such supertype, indexOfFirst gives -1 and elementAt throws, so callers
        // must pass a DAO built on it.
        var baseDao = daoSuperTypes.elementAt(posOfRoomExDao)

        var entity = baseDao.arguments.first().type!!.resolve()
        // Walk up the DAO hierarchy until a type argument annotated with @Entity is found
        while (!entity.declaration.closestClassDeclaration()!!.isAnnotationPresent(Entity::class)) {
            val parent = entity.declaration.parent.toString()
            baseDao = daoSuperTypes.first { it.declaration.toString() == parent }
            // The first argument whose class is an @Entity ends this scan. If none is, entity
            // keeps the last argument, and the outer loop follows that argument's parent next.
            for (arg in baseDao.arguments) {
                entity = arg.type!!.resolve()

                if (entity.declaration.closestClassDeclaration()!!.isAnnotationPresent(Entity::class)) {
                    break
                }
            }
        }

        return entity
    }

}
