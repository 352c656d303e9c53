/*
 * A single-method callback that receives a FragmentActivity; as a fun interface, it can be
 * implemented with a lambda.
 */
package calrimex.presentation.activities

import androidx.fragment.app.FragmentActivity

fun interface IActivityEnabledListener {
    fun onActivityEnabled(activity: FragmentActivity)
}
