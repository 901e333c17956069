// Stand-in for the RoomEx runtime library, which is not part of this repository: only the members
// that the processor and the code it generates use.
package de.garlenex.roomex.storage

/** Generates a DAO for the annotated entity, in [packageName] or in this package where it is blank. */
@Target(AnnotationTarget.CLASS)
annotation class AutoDao(val packageName: String = "")

/** Marks a DAO from which the Room DAO "<Dao>Ex" is generated. */
@Target(AnnotationTarget.CLASS)
annotation class DaoEx

/** Marks the class that gives the generated RoomExDatabase its version and exportSchema. */
@Target(AnnotationTarget.CLASS)
annotation class RoomExDb(val version: Int = 1, val exportSchema: Boolean = false)
