// Stand-in for the RoomEx runtime library, which is not part of this repository: only the members
// that the processor and the code it generates use. The relation-aware CRUD bodies are not rebuilt.
package de.garlenex.roomex.storage

import androidx.room.RoomDatabase
import de.garlenex.roomex.storage.crud.ICreate
import de.garlenex.roomex.storage.crud.IDelete
import de.garlenex.roomex.storage.crud.IJoins
import de.garlenex.roomex.storage.crud.IRead
import de.garlenex.roomex.storage.crud.IUpdate
import de.garlenex.roomex.storage.model.RoomExEntity
import kotlin.reflect.KClass

/** One relation property of an entity, as the generated "<Dao>Ex" lists it in relationFields. */
class EntityRelPropData(
    val propertyKClass: KClass<*>,
    val entityKClass: KClass<out RoomExEntity>,
    val relationTableName: String,
    val mappedWith: String,
    val cascade: Boolean,
    val entityTableName: String
)

/** An entity's table and its relation tables, each with whether the entity owns it. */
class DaoData(
    val entityClass: KClass<out RoomExEntity>,
    val entityTableName: String,
    val relations: List<Pair<String, Boolean>>
)

/** Queries that Room implements in the generated "<Dao>Ex" class. */
interface IRoomExInternalDaoRawQueries<E : RoomExEntity> {
    suspend fun rread(id: Long): E?
    suspend fun rreadAll(): MutableList<E>
    suspend fun rexists(id: Long): Boolean
    fun <T : RoomExEntity> fetchDaoForEntity(entityKClass: KClass<T>): RoomExDao<T>
}

/** Access to an entity's relation properties by name, generated into the "<Dao>Ex" class. */
interface IRoomExInternalDao<E : RoomExEntity> {
    val daoData: DaoData
    fun readPropertySingle(entity: E, name: String): RoomExEntity?
    fun readPropertyList(entity: E, name: String): List<RoomExEntity>?
    fun writePropertySingle(entity: E, name: String, value: RoomExEntity?)
    fun writePropertyList(entity: E, name: String, value: MutableList<RoomExEntity>?)
}

/** Base of every DAO annotated with DaoEx; the CRUD members of the generated class call into it. */
abstract class RoomExDao<E : RoomExEntity> {
    protected abstract val relationFields: Map<String, EntityRelPropData>

    @Suppress("UNCHECKED_CAST")
    private val rawQueries get() = this as IRoomExInternalDaoRawQueries<E>

    protected suspend fun existsEntity(id: Long): Boolean = rawQueries.rexists(id)

    protected suspend fun getEntityById(id: Long): E? = rawQueries.rread(id)

    protected suspend fun getAllEntities(): MutableList<E> = rawQueries.rreadAll()

    @Suppress("UNCHECKED_CAST")
    protected suspend fun deleteEntity(id: Long) {
        rawQueries.rread(id)?.let { (this as IDelete<E>).delete(it) }
    }

    protected suspend fun insertEntityWithChildren(entity: E, recursively: Boolean, vararg fields: String): Long =
        notRebuilt()

    protected suspend fun getEntityByIdWithChildren(id: Long, recursively: Boolean, vararg fields: String): E? =
        notRebuilt()

    protected suspend fun loadEntityChildren(entity: E, recursively: Boolean, vararg fields: String): E = notRebuilt()

    protected suspend fun updateEntityWithChildren(
        entity: E, removeIfNull: Boolean, removeFromList: Boolean, recursively: Boolean, vararg fields: String
    ): Unit = notRebuilt()

    protected suspend fun deleteEntityWithChildren(entity: E, recursively: Boolean, vararg fields: String): Int =
        notRebuilt()

    protected suspend fun deleteEntityChildren(
        entity: E, recursively: Boolean, clearFromEntity: Boolean, vararg fields: String
    ): Unit = notRebuilt()

    protected suspend fun addEntityJoin(entity: E, child: RoomExEntity, fieldName: String): Unit = notRebuilt()

    protected suspend fun addEntityJoins(entity: E, children: List<RoomExEntity>, fieldName: String): Unit =
        notRebuilt()

    protected suspend fun removeEntityJoin(entity: E, child: RoomExEntity, fieldName: String): Unit = notRebuilt()

    protected suspend fun removeEntityJoins(entity: E, children: List<RoomExEntity>, fieldName: String): Unit =
        notRebuilt()

    protected suspend fun removeEntityJoinsIfNull(entity: E, vararg fields: String): Unit = notRebuilt()

    private fun notRebuilt(): Nothing = throw UnsupportedOperationException(
        "The relation-aware CRUD of the RoomEx runtime library is not rebuilt in this stand-in."
    )
}

/** The DAO that AutoDao generates extends this: a RoomExDao with all five CRUD interfaces. */
abstract class RoomExAutoDao<E : RoomExEntity> : RoomExDao<E>(), ICreate<E>, IRead<E>, IUpdate<E>, IDelete<E>,
    IJoins<E>

/** Base of the generated RoomExDatabase, which maps each entity class to its DAO. */
abstract class RoomExDbBase : RoomDatabase() {
    abstract fun <T : RoomExEntity> fetchDaoForEntity(entityKClass: KClass<T>): RoomExDao<T>
}
