/*
 * Tracks the device's network state and republishes it as an Rx stream. A broadcast receiver
 * registered in the constructor reacts to connectivity change broadcasts. On each one it reads the
 * active network's type and subtype and pushes them into a behavior subject. hasConnection and
 * isConnectionObservable both turn that stream into a connected flag, where NO_CONNECTION (-1)
 * marks no active network. The subject holds no value until the first broadcast arrives, so both
 * wait until then.
 */
package calrimex.domain.managers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

import calrimex.util.logger.DLoggerWrapper
import calrimex.util.logger.log

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

class NetworkConnectivityManager(context: Context) : DLoggerWrapper
{
    data class ConnectionInfo(val connectionType: Int, val connectionSubType: Int)

    @Suppress("MemberVisibilityCanBePrivate")
    val connectionObservable: Observable<ConnectionInfo> get() = connectionSubject
    // A BehaviorSubject replays the latest ConnectionInfo to each new subscriber.
    private val connectionSubject = BehaviorSubject.create<ConnectionInfo>()

    init
    {
        context.registerReceiver(object : BroadcastReceiver()
        {
            override fun onReceive(context: Context, intent: Intent)
            {
                log { "onReceive()" }
                val connectionInfo = queryConnectionInfo(context)
                log { "connectionInfo : $connectionInfo" }
                connectionSubject.onNext(connectionInfo)
            }
        }, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
    }

    private fun queryConnectionInfo(context: Context): ConnectionInfo
    {
        val connectivityService = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityService.activeNetworkInfo

        // With no active network, both fields become NO_CONNECTION, giving ConnectionInfo(-1, -1).
        return if (activeNetworkInfo != null)
            ConnectionInfo(activeNetworkInfo.type, activeNetworkInfo.subtype)
        else
            ConnectionInfo(NO_CONNECTION, NO_CONNECTION)
    }

    fun hasConnection(): Single<Boolean>
    {
        // take(1) ends the stream after the cached or next value, so singleOrError emits one
        // Boolean. For example, a cached ConnectionInfo(-1, -1) yields false.
        return connectionObservable.take(1).map { it.connectionType != NO_CONNECTION }.singleOrError()
    }

    fun isConnectionObservable(): Observable<Boolean>
    {
        // Unlike hasConnection, this keeps emitting on every broadcast, including repeats of the
        // same state.
        return connectionObservable.map { it.connectionType != NO_CONNECTION }
    }

    companion object
    {
        const val NO_CONNECTION = -1
    }
}
