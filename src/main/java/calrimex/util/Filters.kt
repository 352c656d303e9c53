/*
 * Builds InputFilters that keep accepted edits while calling doOnChar, and drop rejected edits
 * entirely after calling onError.
 */
package calrimex.util

import android.text.InputFilter
import android.text.Spanned

fun lengthFilter(length: Int, doOnChar: (source: CharSequence) -> Unit = {}, onError: () -> Unit) =
    object : InputFilter.LengthFilter(length) {
        override fun filter(
            source: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned,
            dstart: Int,
            dend: Int,
        ): CharSequence = if (super.filter(source, start, end, dest, dstart, dend) != null) {
            // Any non-null result from LengthFilter, even a partial truncation, rejects the entire
            // inserted text.
            onError()
            ""
        } else {
            doOnChar(source)
            source
        }
    }

fun inputFiltersOf(vararg filter: InputFilter) = filter

fun spaceFilter(doOnChar: (source: CharSequence) -> Unit = {}, onError: () -> Unit) =
    InputFilter { source, _, _, _, _, _ ->
        if (source == " ") {
            // Only an edit whose source is exactly one space is dropped; pasted text containing
            // spaces passes.
            onError()
            ""
        } else {
            doOnChar(source)
            source
        }
    }
