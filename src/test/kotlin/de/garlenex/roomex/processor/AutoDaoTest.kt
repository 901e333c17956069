/*
 * Tests the AutoDao processor. An Entity with AutoDao gets a generated abstract DAO that a later
 * round turns into its DaoEx class. AutoDao without Entity is rejected.
 */
package de.garlenex.roomex.processor

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AutoDaoTest {

    @Test
    fun `an AutoDao entity gets an abstract DaoEx DAO over RoomExAutoDao, in packageName or the storage package`() {
        val result = runKsp("""
            @Entity @AutoDao class Note : RoomExEntity
            @Entity @AutoDao(packageName = "sample.dao") class Tag : RoomExEntity
        """)

        assertEquals(emptyList<Any>(), result.errors)
        val noteDao = result.file("de/garlenex/roomex/storage/NoteDao.kt")
        // A blank packageName puts the DAO in de.garlenex.roomex.storage.
        assertTrue(noteDao.startsWith("package de.garlenex.roomex.storage\n"))
        // RoomExAutoDao brings all five CRUD interfaces, so the generated class has no body of its
        // own.
        assertTrue("@DaoEx\npublic abstract class NoteDao : de.garlenex.roomex.storage.RoomExAutoDao<Note>()" in noteDao)
        val tagDao = result.file("sample/dao/TagDao.kt")
        assertTrue(tagDao.startsWith("package sample.dao\n"))
        assertTrue("@DaoEx\npublic abstract class TagDao : de.garlenex.roomex.storage.RoomExAutoDao<Tag>()" in tagDao)
        // the next round hands them to DaoEx
        assertTrue("sample/dao/TagDaoEx.kt" in result.generated)
        assertTrue("de/garlenex/roomex/storage/NoteDaoEx.kt" in result.generated)
    }

    @Test
    fun `AutoDao without Entity is an error and generates nothing`() {
        val result = runKsp("@AutoDao class Loose : RoomExEntity")

        assertEquals(listOf("Classes annotated with the \"AutoDao\" must also be annotated with \"Entity\"." to "Loose"),
            result.errors)
        // Not even the other providers write anything here; the whole generated set must be empty.
        assertEquals(emptySet<String>(), result.generated.keys)
    }
}
