/*
 * Clears one of two caches, chosen by an integer selector, and acts as a shared no-argument
 * callback. The companion holds one instance per selector, and unknown selectors throw.
 */
package unnamed

import com.free.fast.vpn.firevpn.AppManager
import com.github.shadowsocks.plugin.PluginManager

class CacheResetAction(private val selector: Int) : () -> Unit {

    override fun invoke() {
        when (selector) {
            0 -> {
                // The cache and its receiver are nulled together under one lock, and the app list
                // is then reloaded outside that lock.
                synchronized(AppManager.Companion) {
                    AppManager.cachedApps = null
                    AppManager.receiver = null
                }
                AppManager.instance?.loadApps()
            }
            1 -> {
            }
            2 -> {
                synchronized(PluginManager) {
                    PluginManager.cachedPlugins = null
                    PluginManager.receiver = null
                }
            }
            else -> throw KotlinNullPointerException()
        }
    }

    companion object {
        val INSTANCE0 = CacheResetAction(0)
        val INSTANCE1 = CacheResetAction(1)
        val INSTANCE2 = CacheResetAction(2)
    }
}
