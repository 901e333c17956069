/*
 * Tests the DaoEx processor through a full KSP run. A DaoEx class yields a Room Dao named after it
 * with an Ex suffix, which takes the database and extends the class. It gets raw queries, only the
 * CRUD members of the interfaces the class declares, and per-relation accessors. A misused DaoEx
 * gets one error per class.
 */
package de.garlenex.roomex.processor

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DaoExTest {

    @Test
    fun `a DaoEx DAO gets a Room Dao with raw queries, its crud members and the relation members`() {
        // Relation tables are named rel_<owner table>_<owner property>_<target table>; Author has
        // no tableName, so it appears as author. Tagged<String> is resolved to Tag, the one entity
        // implementing it.
        val result = runKsp("""
            @Entity class Author : RoomExEntity { @OneToManyEx @Ignore var books: MutableList<Book>? = null }
            interface Tagged<T> : RoomExEntity
            @Entity class Tag : Tagged<String>

            @Entity(tableName = "books")
            class Book : RoomExEntity {
                @ManyToOneEx(mappedWith = "books") @Ignore var author: Author? = null
                @ManyToManyEx(cascade = true) @Ignore var tags: MutableList<Tagged<String>>? = null
            }

            @DaoEx abstract class BookDao : RoomExDao<Book>(), ICreate<Book>, IDelete<Book>
        """)

        assertEquals(emptyList<Any>(), result.errors)
        // The Ex class is written to the package of the DAO it extends, here sample.
        val dao = result.file("sample/BookDaoEx.kt")
        // Book.author maps with Author.books, so it uses Author's table rel_author_books_books
        // with mappedWith "books" and records it as false. Book.tags is Book's own,
        // rel_books_tags_tag with cascade true, recorded as true.
        listOf(
            "@Dao\npublic abstract class BookDaoEx(\n  public val db: RoomExDatabase,\n) : BookDao(),\n" +
                "    de.garlenex.roomex.storage.IRoomExInternalDaoRawQueries<Book>,  IRoomExInternalDao<Book> {",
            "@Query(\"SELECT * FROM books WHERE id = :id\")\n  abstract override suspend fun rread(id: Long): Book?",
            "@Query(\"SELECT * FROM books\")\n  abstract override suspend fun rreadAll(): MutableList<Book>",
            "@Query(\"SELECT EXISTS(SELECT * FROM books WHERE id = :id)\")\n  abstract override suspend fun rexists(id: Long): Boolean",
            "= db.fetchDaoForEntity(entityKClass)",
            "@Insert\n  public abstract override suspend fun insert(entity: Book): Long",
            "@Delete\n  public abstract override suspend fun delete(entity: Book): Int",
            "override suspend fun deleteChildren(",
            "\"author\" -> entity.author\n",
            "\"tags\" -> entity.tags as MutableList<RoomExEntity>?\n",
            "\"author\" -> entity.author = value as sample.Author?",
            "\"tags\" -> entity.tags = value as MutableList<sample.Tagged<kotlin.String>>?",
            "\"author\" to de.garlenex.roomex.storage.EntityRelPropData(sample.Author::class, Author::class, " +
                "\"rel_author_books_books\", \"books\", false, \"Author\")",
            "\"tags\" to de.garlenex.roomex.storage.EntityRelPropData(kotlin.collections.MutableList::class, Tag::class, " +
                "\"rel_books_tags_tag\", \"\", true, \"Tag\")",
            "DaoData(entityClass = Book::class, \n          entityTableName = \"books\"",
            "\"rel_author_books_books\" to false, \n              \"rel_books_tags_tag\" to true))",
        ).forEach { assertTrue(it in dao, "missing: $it") }
        // Only ICreate and IDelete are declared, so members of IRead, IUpdate and IJoins must not
        // be generated.
        listOf("fun getById(", "fun update(", "fun addJoin(").forEach { assertFalse(it in dao, "not asked for: $it") }
    }

    @Test
    fun `a DaoEx class must be abstract, have RoomExDao and no Dao supertype`() {
        // FromRoomDao carries no Dao annotation itself; inheriting from a Dao class already counts
        // as combining the two.
        val result = runKsp("""
            @Entity class Item : RoomExEntity
            @Dao abstract class RoomDao : RoomExDao<Item>()

            @DaoEx class NotAbstract : RoomExDao<Item>()
            @DaoEx abstract class NoBase
            @DaoEx abstract class FromRoomDao : RoomDao()
        """)

        // Errors without a symbol, such as those from a thrown exception, are left out of the
        // comparison.
        assertEquals(listOf(
            "Annotation \"DaoEx\" can only be used on abstract classes." to "NotAbstract",
            "Classes annotated with the \"DaoEx\" annotation must have the \"de.garlenex.roomex.storage.RoomExDao\" supertype." to "NoBase",
            "Classes annotated with the \"DaoEx\" can not also be annotated with \"Dao\"." to "FromRoomDao",
        ), result.errors.filter { it.second != null })
    }
}
