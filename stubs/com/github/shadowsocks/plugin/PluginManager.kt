// Stand-in for the proxy core's plugin manager: only its cache of plugins and the receiver that resets it.
package com.github.shadowsocks.plugin

import android.content.BroadcastReceiver

object PluginManager {
    var cachedPlugins: List<String>? = null
    var receiver: BroadcastReceiver? = null
}
