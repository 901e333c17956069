// Stand-in for the RoomEx runtime library, which is not part of this repository: only the members
// that the processor and the code it generates use. The generated "<Dao>Ex" class implements them.
package de.garlenex.roomex.storage.crud

import de.garlenex.roomex.storage.model.RoomExEntity

interface ICreate<E : RoomExEntity> {
    suspend fun insert(entity: E): Long
    suspend fun insertWithChildren(entity: E, recursively: Boolean): Long
    suspend fun insertWithChildren(entity: E, recursively: Boolean, vararg fields: String): Long
}

interface IRead<E : RoomExEntity> {
    suspend fun exists(id: Long): Boolean
    suspend fun getById(id: Long): E?
    suspend fun getByIdWithChildren(id: Long, recursively: Boolean, vararg fields: String): E?
    suspend fun getAll(): MutableList<E>
    suspend fun loadChildren(entity: E, recursively: Boolean): E
    suspend fun loadChildren(entity: E, recursively: Boolean, vararg fields: String): E
}

interface IUpdate<E : RoomExEntity> {
    suspend fun update(entity: E)
    suspend fun updateWithChildren(entity: E, removeIfNull: Boolean, removeFromList: Boolean, recursively: Boolean)
    suspend fun updateWithChildren(
        entity: E, removeIfNull: Boolean, removeFromList: Boolean, recursively: Boolean, vararg fields: String
    )
}

interface IDelete<E : RoomExEntity> {
    suspend fun delete(entity: E): Int
    suspend fun delete(id: Long)
    suspend fun deleteWithChildren(entity: E, recursively: Boolean, vararg fields: String): Int
    suspend fun deleteChildren(entity: E, recursively: Boolean, clearFromEntity: Boolean, vararg fields: String)
}

interface IJoins<E : RoomExEntity> {
    suspend fun addJoin(entity: E, child: RoomExEntity, fieldName: String)
    suspend fun addJoins(entity: E, children: List<RoomExEntity>, fieldName: String)
    suspend fun removeJoin(entity: E, child: RoomExEntity, fieldName: String)
    suspend fun removeJoins(entity: E, children: List<RoomExEntity>, fieldName: String)
    suspend fun removeJoinsIfNull(entity: E, vararg fields: String)
}
