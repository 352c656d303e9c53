package calrimex.presentation.activities

import androidx.fragment.app.FragmentActivity

interface IActivityEnabledListener {
    fun onActivityEnabled(activity: FragmentActivity)
}
