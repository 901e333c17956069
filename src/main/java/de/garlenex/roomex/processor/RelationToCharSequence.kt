/*
 * This function object returns the given String unchanged, typed as a CharSequence.
 */
package de.garlenex.roomex.processor

object RelationToCharSequence : (String) -> CharSequence {
    override fun invoke(it: String) = it
}
