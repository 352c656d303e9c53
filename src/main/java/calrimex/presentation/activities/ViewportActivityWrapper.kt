/*
 * Activity that reads a JSON connectionInfo extra from its launching intent, parses it with Gson
 * into ViewportConnectionInfo, and asks uiRouter to open the viewport with it.
 */
package calrimex.presentation.activities

import android.os.Bundle

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import calrimex.data.common.model.ViewportConnectionInfo
import calrimex.util.logger.DLoggerWrapper

class ViewportActivityWrapper : BaseActivity(), DLoggerWrapper {

    /**
     * Stays EMPTY when the extra is absent, and openViewport is still called with that value.
     */
    private var connectionInfo: ViewportConnectionInfo = ViewportConnectionInfo.EMPTY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent.extras != null) {
            val info = intent.extras?.getString("connectionInfo")
            if (info != null) {
                // Lenient parsing accepts relaxed JSON syntax.
                connectionInfo = GsonBuilder().setLenient().create().fromJson(info, object : TypeToken<ViewportConnectionInfo>() {}.type)
            }
        }

        uiRouter.openViewport(connectionInfo)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }
}
