// Stand-in for the proxy core's Core, which can't be had here: no tunnel is built. The service runs in
// this process; starting it opens a TCP connection to the current profile's host and port, and each
// state it goes through reaches every connected ShadowsocksConnection.
package com.github.shadowsocks

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.TrafficStats
import android.os.Process
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileDao_Impl
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.preference.RoomPreferenceDataStore
import com.github.shadowsocks.utils.printLog
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlin.concurrent.thread

object Core {
    lateinit var app: Application
    val analytics get() = Firebase.analytics
    internal val connections = mutableSetOf<ShadowsocksConnection>()
    @Volatile internal var state = BaseService.State.Idle
    internal var trafficBase = longArrayOf(0, 0)
    private var run = 0

    fun init(app: Application) {
        this.app = app
        // A new process: the service is idle and the in-memory stores are empty.
        synchronized(this) { run++; state = BaseService.State.Idle; connections.clear() }
        DataStore.publicStore = RoomPreferenceDataStore()
        PrivateDatabase.profileDao = ProfileDao_Impl()
    }

    internal fun uidBytes() = Process.myUid().let { longArrayOf(TrafficStats.getUidTxBytes(it), TrafficStats.getUidRxBytes(it)) }

    // Only the run that is still current may change the state, so a stop cancels a pending connect.
    @Synchronized
    private fun changeState(run: Int, state: BaseService.State, profileName: String? = null, msg: String? = null) {
        if (run != this.run) return
        this.state = state
        if (state == BaseService.State.Connected) trafficBase = uidBytes()
        for (connection in connections) connection.stateChanged(state, profileName, msg)
    }

    fun startService() {
        val run = synchronized(this) { ++run }
        changeState(run, BaseService.State.Connecting)
        thread {
            val profile = PrivateDatabase.profileDao.get(DataStore.profileId)
            try {
                if (profile == null) throw IOException("No profile selected")
                Socket().use { it.connect(InetSocketAddress(profile.host, profile.remotePort), 5_000) }
                changeState(run, BaseService.State.Connected, profile.formattedName)
            } catch (e: Exception) {
                changeState(run, BaseService.State.Stopped, msg = e.message ?: e.toString())
            }
        }
    }

    fun stopService() {
        val run = synchronized(this) { ++run }
        changeState(run, BaseService.State.Stopping)
        changeState(run, BaseService.State.Stopped)
    }

    fun switchProfile(id: Long, canStop: Boolean) {
        DataStore.profileId = id
        if (canStop) startService()
    }

    // Reads "name host port" lines from the store's serverListUrl; the countries are the names' part before '-'.
    fun updateBuiltinServers() {
        val url = DataStore.publicStore.getString("serverListUrl") ?: return
        try {
            val profiles = URL(url).readText().lines().map { it.trim().split(Regex("\\s+")) }.filter { it.size == 3 }
                .mapIndexed { i, (name, host, port) -> Profile(i + 1L, name, host, port.toInt()) }
            (PrivateDatabase.profileDao as ProfileDao_Impl).profiles = profiles
            val countries = profiles.map { it.formattedName.substringBefore('-').lowercase() }.distinct()
            app.getSharedPreferences(app.packageName, 0).edit().putString("clist", countries.joinToString(",")).apply()
        } catch (e: IOException) {
            printLog(e)
        }
    }

    fun listenForPackageChanges(callback: () -> Unit) = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            app.unregisterReceiver(this)
            callback()
        }
    }.also {
        app.registerReceiver(it, IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addDataScheme("package")
        })
    }
}
