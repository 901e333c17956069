/*
 * Declares a hand-written DaoEx DAO for Book that has only create and read members, and the
 * RoomExDb class that sets schema version 3 with schema export.
 */
package library

import de.garlenex.roomex.storage.DaoEx
import de.garlenex.roomex.storage.RoomExDao
import de.garlenex.roomex.storage.RoomExDb
import de.garlenex.roomex.storage.RoomExDbBase
import de.garlenex.roomex.storage.crud.ICreate
import de.garlenex.roomex.storage.crud.IRead

@DaoEx
abstract class BookDao : RoomExDao<Book>(), ICreate<Book>, IRead<Book>

@RoomExDb(version = 3, exportSchema = true)
abstract class LibraryDb : RoomExDbBase()
