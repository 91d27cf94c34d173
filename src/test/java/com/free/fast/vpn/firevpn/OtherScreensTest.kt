/*
 * Robolectric tests for the screens and services around MainActivity. They cover the splash's ad
 * flow, the quick-settings tile against Core, the cached app list, the plugin cache reset actions
 * and the back arrow of the obfs-local config screen. Each test builds the component with
 * Robolectric and triggers it through clicks, callbacks or broadcasts. It then checks what was
 * started, finished or drawn.
 */
package com.free.fast.vpn.firevpn

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.service.quicksettings.Tile
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import com.free.fast.vpn.firevpn.bgs.TileService
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService.State
import com.github.shadowsocks.plugin.PluginManager
import com.github.shadowsocks.plugin.obfs_local.ConfigActivity
import com.github.shadowsocks.preference.DataStore
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.CacheResetAction

@RunWith(RobolectricTestRunner::class)
class OtherScreensTest {
    @Test
    fun splashShowsAdThenMain() {
        val splash = Robolectric.setupActivity(SplashActivity::class.java)
        // The test expects the ad to be loaded by now, so the click shows it and leaving it opens
        // the main screen.
        splash.findViewById<View>(R.id.button).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
        assertNull(splash.mInterstitialAd)

        val unloaded = Robolectric.setupActivity(SplashActivity::class.java)
        unloaded.mInterstitialAd = null
        unloaded.findViewById<View>(R.id.button).performClick()
        // With the ad cleared, a click neither opens the main screen nor finishes.
        assertNull(shadowOf(unloaded).nextStartedActivity)
        assertFalse(unloaded.isFinishing)

        InterstitialAd.load(unloaded, "", AdRequest.Builder().build(), SplashLoadAdCallback(unloaded))
        // This load is expected to end in the main screen without a click.
        assertEquals(MainActivity::class.java.name, shadowOf(unloaded).nextStartedActivity.component!!.className)
    }

    @Test
    fun tileFollowsAndTogglesService() {
        servers("US-East 127.0.0.1 ${openPort()}")
        // Fills the profiles from the served list, so profile 1 is US-East.
        Core.updateBuiltinServers()
        DataStore.profileId = 1
        val service = Robolectric.setupService(TileService::class.java)
        // After binding, the tile is expected inactive with the idle icon.
        service.onStartListening()
        idle()
        val tile = service.qsTile
        assertEquals(Tile.STATE_INACTIVE, tile.state)
        assertEquals(R.drawable.ic_service_idle, tile.icon.resId)

        service.onClick()
        // The connect runs on Core's worker thread, so the test waits for the tile to turn active.
        waitFor { tile.state == Tile.STATE_ACTIVE }
        assertEquals(R.drawable.ic_service_active, tile.icon.resId)
        assertEquals("US-East", tile.label)

        service.onClick()
        idle()
        assertEquals(Tile.STATE_INACTIVE, tile.state)
        assertEquals(State.Stopped, Core.state)
        // A direct report of Stopping is drawn with the busy icon.
        service.stateChanged(State.Stopping, null, null)
        assertEquals(R.drawable.ic_service_busy, tile.icon.resId)
    }

    @Test
    fun appListReloadsOnPackageChange() {
        val app = RuntimeEnvironment.getApplication()
        val install = { name: String, permissions: Array<String> ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = name; requestedPermissions = permissions })
        }
        install("org.example.browser", arrayOf(Manifest.permission.INTERNET))
        // No INTERNET request, so this package is never listed.
        install("org.example.notes", arrayOf())
        val activity = Robolectric.setupActivity(AppManager::class.java)
        val list = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        val shown = { (0 until list.adapter.count).map { list.adapter.getItem(it) } }
        assertTrue("org.example.browser" in shown())
        assertFalse("org.example.notes" in shown())

        install("org.example.chat", arrayOf(Manifest.permission.INTERNET))
        // The cached list ignores installs until a package broadcast arrives.
        assertFalse("org.example.chat" in shown())
        // The package: data scheme matches the receiver's filter, which takes both added and
        // removed packages.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.chat")))
        idle()
        assertTrue("org.example.chat" in shown())
        assertNotNull(AppManager.receiver)
    }

    @Test
    fun pluginCacheReset() {
        PluginManager.cachedPlugins = listOf("obfs-local")
        CacheResetAction.INSTANCE1()
        // INSTANCE1 leaves the plugin cache; INSTANCE2 clears it.
        assertNotNull(PluginManager.cachedPlugins)
        CacheResetAction.INSTANCE2()
        assertNull(PluginManager.cachedPlugins)
    }

    @Test
    fun configBackArrowCloses() {
        val activity = Robolectric.setupActivity(ConfigActivity::class.java)
        val toolbar = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as Toolbar
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
        assertTrue(activity.isFinishing)
    }
}
