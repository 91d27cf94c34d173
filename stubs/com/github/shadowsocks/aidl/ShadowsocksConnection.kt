// Stand-in for the proxy core's service binding (AIDL), which can't be had here: the service is Core, in
// this process. Callbacks arrive on the given handler, as they would from a bound service.
package com.github.shadowsocks.aidl

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService

interface IShadowsocksService {
    val state: Int
}

data class TrafficStats(val txRate: Long = 0, val rxRate: Long = 0, val txTotal: Long = 0, val rxTotal: Long = 0)

/**
 * listenForDeath is never read here, so onBinderDied is never called, unlike the core, which
 * watches the service binder's death when it is set.
 */
class ShadowsocksConnection(private val handler: Handler = Handler(Looper.getMainLooper()),
                            private val listenForDeath: Boolean = false) {
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun trafficUpdated(profileId: Long, stats: TrafficStats) {}
        fun trafficPersisted(profileId: Long) {}
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected() {}
        fun onBinderDied() {}
    }

    private var callback: Callback? = null
    private var bandwidthTimeout = 0L
    private var last = TrafficStats()
    private val service = object : IShadowsocksService {
        override val state get() = Core.state.ordinal
    }
    // Sends the app's own bytes since connecting, and the rates since the last update.
    private val trafficTask = Runnable {
        val callback = callback ?: return@Runnable
        last = if (Core.state != BaseService.State.Connected) TrafficStats() else {
            val (tx, rx) = Core.uidBytes().zip(Core.trafficBase) { now, base -> now - base }
            TrafficStats((tx - last.txTotal) * 1000 / bandwidthTimeout, (rx - last.rxTotal) * 1000 / bandwidthTimeout, tx, rx)
                .also { callback.trafficUpdated(0, it) }
        }
        schedule()
    }

    private fun schedule() {
        handler.removeCallbacks(trafficTask)
        if (bandwidthTimeout > 0 && callback != null) handler.postDelayed(trafficTask, bandwidthTimeout)
    }

    internal fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        handler.post { callback?.stateChanged(state, profileName, msg) }
    }

    /**
     * The context is ignored and nothing is bound, unlike the core, which binds to its service
     * with it.
     */
    fun connect(context: Context, callback: Callback) {
        if (this.callback != null) return
        this.callback = callback
        synchronized(Core) { Core.connections += this }
        handler.post { this.callback?.onServiceConnected(service) }
        schedule()
    }

    fun disconnect(context: Context) {
        synchronized(Core) { Core.connections -= this }
        callback = null
        schedule()
    }

    fun setBandwidthTimeout(timeout: Long) {
        bandwidthTimeout = timeout
        schedule()
    }
}
