/*
 * Root activity that shows the splash screen only on its first start and forwards activity results
 * to calriMexManager. The first-start flag survives recreation through the saved-instance bundle,
 * so a restored activity does not show the splash again.
 */
package calrimex.presentation.activities

import android.content.Intent
import android.os.Bundle

class RootActivity : BaseActivity() {

    companion object

    private var isFirstStart = true


    /**
     * Appending hashCode tells apart log lines from separate instances of this activity.
     */
    override val loggerTag: String get() {
        return super.loggerTag + "@" + hashCode()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        calriMexManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onStart() {
        super.onStart()

        if (isFirstStart){
            uiRouter.showSplashScreen()
        }

        isFirstStart = false
   }
    override fun onCreate(savedInstanceState: Bundle?) {
        // Restoring the flag here means a recreated activity skips the splash in onStart.
        if (savedInstanceState != null) {
            isFirstStart = savedInstanceState.getBoolean("IS_FIRST_START")
        }

        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("IS_FIRST_START", isFirstStart)
        super.onSaveInstanceState(outState)
    }
}
