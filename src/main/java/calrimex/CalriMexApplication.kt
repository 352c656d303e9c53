package calrimex

import android.app.Application
import android.content.Context

import androidx.multidex.MultiDexApplication

import calrimex.presentation.managers.CalriMexManager

import com.facebook.FacebookSdk

import org.webrtc.PeerConnectionFactory

class CalriMexApplication: MultiDexApplication() {

    override fun onCreate() {
        // Assigned first so that the context getter works for anything created below.
        instance = this
        // WebRTC needs this one-time initialization before any peer connection factory is built.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this)
                .createInitializationOptions())
        // CalriMexManager takes the Facebook LoginManager, which needs the SDK started; a host that
        // starts no content providers before onCreate does not start it through the SDK's provider.
        FacebookSdk.sdkInitialize(this)
        calriMexManager = CalriMexManager(this)
        super.onCreate()
    }

    override fun onTerminate() {
        calriMexManager.closeApplication()
        super.onTerminate()
    }

    companion object {
        private lateinit var instance: Application
        /**
         * Throws if read before onCreate has assigned instance.
         */
        val context: Context
            get() = instance.applicationContext
        lateinit var calriMexManager: CalriMexManager
    }
}
