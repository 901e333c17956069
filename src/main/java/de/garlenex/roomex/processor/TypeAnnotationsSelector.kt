/*
 * This function object maps a KSType to the sequence of annotations attached to that type.
 */
package de.garlenex.roomex.processor

import com.google.devtools.ksp.symbol.KSAnnotation
import com.google.devtools.ksp.symbol.KSType

object TypeAnnotationsSelector : (KSType) -> Sequence<KSAnnotation> {
    override fun invoke(s: KSType) = s.annotations
}
