// Stand-in for the RoomEx runtime library, which is not part of this repository: only the members
// that the processor and the code it generates use.
package de.garlenex.roomex.storage.model.relation

import androidx.room.PrimaryKey
import de.garlenex.roomex.storage.model.RoomExEntity
import kotlin.reflect.KClass

@Target(AnnotationTarget.PROPERTY)
annotation class OneToOneEx(
    val entityKClass: KClass<out RoomExEntity> = RoomExEntity::class,
    val cascade: Boolean = false,
    val name: String = "",
    val mappedWith: String = ""
)

@Target(AnnotationTarget.PROPERTY)
annotation class OneToManyEx(
    val entityKClass: KClass<out RoomExEntity> = RoomExEntity::class,
    val cascade: Boolean = false,
    val name: String = "",
    val mappedWith: String = ""
)

@Target(AnnotationTarget.PROPERTY)
annotation class ManyToOneEx(
    val entityKClass: KClass<out RoomExEntity> = RoomExEntity::class,
    val cascade: Boolean = false,
    val name: String = "",
    val mappedWith: String = ""
)

@Target(AnnotationTarget.PROPERTY)
annotation class ManyToManyEx(
    val entityKClass: KClass<out RoomExEntity> = RoomExEntity::class,
    val cascade: Boolean = false,
    val name: String = "",
    val mappedWith: String = ""
)

/** Base of the generated relation tables: one row joins a parent to a child. */
abstract class RoomExRelationEntity(val parentId: Long, val childId: Long) {
    @PrimaryKey(autoGenerate = true) var id: Long = 0
}
