/*
 * Exposes a Context and a lookup of strings by resource id plus extra values.
 */
package calrimex.presentation.views

import android.content.Context

import androidx.annotation.StringRes

interface IView {
    val context: Context

    fun getString(@StringRes id: Int, vararg value: Any): String
}
