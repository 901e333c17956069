/*
 * Tests generating RoomExDatabase. It lists all entities including generated relation tables,
 * declares one accessor per DaoEx DAO, and maps entity classes to DAOs in fetchDaoForEntity.
 * Version and exportSchema come from the single RoomExDb class, or default to 1 and false without
 * one.
 */
package de.garlenex.roomex.processor

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RoomExDbTest {

    /**
     * Note gets its DAO through AutoDao and Tag through a hand-written DaoEx, so both routes feed
     * the database. Note.tag adds the relation entity rel_note_tag_tag.
     */
    private val entities = """
        @Entity @AutoDao class Note : RoomExEntity { @OneToOneEx @Ignore var tag: Tag? = null }
        @Entity class Tag : RoomExEntity
        @DaoEx abstract class TagDao : RoomExDao<Tag>(), IRead<Tag>
    """.trimIndent()

    @Test
    fun `the database lists every entity and DAO, with version and exportSchema of the RoomExDb class`() {
        val result = runKsp(entities + "\n@RoomExDb(version = 4, exportSchema = true) abstract class AppDb : RoomExDbBase()")

        assertEquals(emptyList<Any>(), result.errors)
        val db = result.file("de/garlenex/roomex/storage/RoomExDatabase.kt")
        // A class with no DAO branch reaches the else branch, which throws
        // IllegalArgumentException naming the class.
        listOf(
            "@Database(\n  entities = [Note::class, Tag::class, rel_note_tag_tag::class],\n  version = 4,\n  exportSchema = true,\n)",
            "public abstract class RoomExDatabase : de.garlenex.roomex.storage.RoomExDbBase()",
            "public abstract fun tagDaoEx(): TagDaoEx",
            "public abstract fun noteDaoEx(): NoteDaoEx",
            "Tag::class -> tagDaoEx() as de.garlenex.roomex.storage.RoomExDao<T>",
            "Note::class -> noteDaoEx() as de.garlenex.roomex.storage.RoomExDao<T>",
            "else -> throw IllegalArgumentException(\"An invalid entity class has been passed: \" + entityKClass.qualifiedName)",
        ).forEach { assertTrue(it in db, "missing: $it") }
    }

    @Test
    fun `without a RoomExDb class the database has version 1 and no exported schema`() {
        val db = runKsp(entities).file("de/garlenex/roomex/storage/RoomExDatabase.kt")

        assertTrue("  version = 1,\n  exportSchema = false,\n" in db)
    }

    @Test
    fun `RoomExDb must be on one abstract class that extends RoomExDbBase`() {
        // With two RoomExDb classes, both get the once-only error, and each also gets the error
        // for its own other fault.
        val result = runKsp(entities + """

            @RoomExDb class NotAbstract : RoomExDbBase()
            @RoomExDb abstract class NoBase
        """.trimIndent())

        assertEquals(setOf(
            "Annotation \"RoomExDb\" can only be used on abstract classes." to "NotAbstract",
            "Annotation \"RoomExDb\" can only be used once." to "NotAbstract",
            "Annotation \"RoomExDb\" can only be used once." to "NoBase",
            "Database class must implement: de.garlenex.roomex.storage.RoomExDbBase." to "NoBase",
        ), result.errors.filter { it.second != null }.toSet())
        // Any RoomExDb error leaves the database file out altogether.
        assertFalse("de/garlenex/roomex/storage/RoomExDatabase.kt" in result.generated)
    }
}
