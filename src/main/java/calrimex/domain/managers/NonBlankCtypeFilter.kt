/*
 * Keeps only session descriptions whose ctype has a non-whitespace character, so empty or
 * whitespace-only types are dropped.
 */
package calrimex.domain.managers

import calrimex.domain.viewport.dataobject.ViewportSessionDescription

import io.reactivex.functions.Predicate

internal object NonBlankCtypeFilter : Predicate<ViewportSessionDescription> {
    override fun test(description: ViewportSessionDescription) = !description.ctype.isBlank()
}
