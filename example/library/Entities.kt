/*
 * Declares the example's four Room entities and links them by RoomEx relation properties: Author
 * to Profile one-to-one, Author to Books one-to-many with cascade, and Books to Tags many-to-many.
 * Each back-reference names its owning property through mappedWith. Every relation property is a
 * nullable var with Ignore, as the relation processors require.
 */
package library

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import de.garlenex.roomex.storage.AutoDao
import de.garlenex.roomex.storage.model.RoomExEntity
import de.garlenex.roomex.storage.model.relation.ManyToManyEx
import de.garlenex.roomex.storage.model.relation.ManyToOneEx
import de.garlenex.roomex.storage.model.relation.OneToManyEx
import de.garlenex.roomex.storage.model.relation.OneToOneEx

@Entity(tableName = "authors")
@AutoDao
class Author : RoomExEntity {
    @PrimaryKey
    var id: Long = 0
    var name: String = ""

    @OneToOneEx
    @Ignore
    var profile: Profile? = null

    @OneToManyEx(cascade = true)
    @Ignore
    var books: MutableList<Book>? = null
}

/**
 * With packageName set, the generated DAO goes to library.dao instead of the default storage
 * package.
 */
@Entity
@AutoDao(packageName = "library.dao")
class Profile : RoomExEntity {
    @PrimaryKey
    var id: Long = 0
    var bio: String = ""

    @OneToOneEx(mappedWith = "profile")
    @Ignore
    var author: Author? = null
}

/**
 * Book has no AutoDao; its DAO is the hand-written BookDao in Storage.kt.
 */
@Entity(tableName = "books")
class Book : RoomExEntity {
    @PrimaryKey
    var id: Long = 0
    var title: String = ""

    @ManyToOneEx(mappedWith = "books")
    @Ignore
    var author: Author? = null

    @ManyToManyEx
    @Ignore
    var tags: MutableList<Tag>? = null
}

@Entity(tableName = "tags")
@AutoDao
class Tag : RoomExEntity {
    @PrimaryKey
    var id: Long = 0
    var label: String = ""

    @ManyToManyEx(mappedWith = "tags")
    @Ignore
    var books: MutableList<Book>? = null
}
