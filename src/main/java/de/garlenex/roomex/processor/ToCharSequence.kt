/*
 * This is an identity mapping from String to CharSequence, usable wherever such a function is
 * expected.
 */
package de.garlenex.roomex.processor

object ToCharSequence : (String) -> CharSequence {
    override fun invoke(s: String) = s
}
