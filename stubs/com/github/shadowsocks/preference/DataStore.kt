// Stand-in for the proxy core's settings: an in-memory store that tells its listeners of each put.
package com.github.shadowsocks.preference

import com.github.shadowsocks.aidl.ShadowsocksConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

interface OnPreferenceDataStoreChangeListener {
    fun onPreferenceDataStoreChanged(store: RoomPreferenceDataStore, key: String)
}

/**
 * Unlike the core's class, this is not an androidx PreferenceDataStore and takes every type
 * through one put instead of typed putters.
 */
class RoomPreferenceDataStore {
    private val values = ConcurrentHashMap<String, Any>()
    private val listeners = CopyOnWriteArraySet<OnPreferenceDataStoreChangeListener>()
    fun getBoolean(key: String, defValue: Boolean) = values[key] as? Boolean ?: defValue
    fun getLong(key: String) = values[key] as? Long
    fun getString(key: String) = values[key] as? String
    fun put(key: String, value: Any) {
        values[key] = value
        for (listener in listeners) listener.onPreferenceDataStoreChanged(this, key)
    }
    fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener) = listeners.add(listener)
    fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener) = listeners.remove(listener)
}

object DataStore {
    var publicStore = RoomPreferenceDataStore()
        internal set
    var profileId: Long
        get() = publicStore.getLong("profileId") ?: 0
        set(value) = publicStore.put("profileId", value)
    val serviceMode get() = publicStore.getString("serviceMode") ?: "vpn"
    val connectionTestURL get() = publicStore.getString("connectionTestURL") ?: "https://www.google.com/generate_204"
    var connection: ShadowsocksConnection? = null
}
