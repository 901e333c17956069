// Stand-in for the RoomEx runtime library, which is not part of this repository: only the members
// that the processor and the code it generates use.
package de.garlenex.roomex.storage.model

/** Base of every entity that takes part in RoomEx relations. */
interface RoomExEntity
