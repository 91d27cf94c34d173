package com.free.fast.vpn.firevpn

import android.app.Activity
import android.view.View
import com.github.shadowsocks.preference.DataStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric as a user would: the launcher's button, then the main screen, whose
 * shown texts it prints. -DserverListUrl and -DconnectionTestURL set those settings; -Dtap=ids
 * taps those views of the main screen in turn (allowing the VPN when asked) and prints the screen after each.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        for (key in listOf("serverListUrl", "connectionTestURL")) System.getProperty(key)?.let { DataStore.publicStore.put(key, it) }
        val splash = Robolectric.setupActivity(SplashActivity::class.java)
        splash.findViewById<View>(R.id.button).performClick()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        val settle = { repeat(100) { Thread.sleep(20); idle(50) } }
        settle()
        println("main screen:\n  " + shownTexts(main.window.decorView).joinToString("\n  "))
        for (name in System.getProperty("tap", "").split(",").filter { it.isNotBlank() }) {
            main.findViewById<View>(main.resources.getIdentifier(name, "id", main.packageName)).performClick()
            shadowOf(main).nextStartedActivityForResult?.let { shadowOf(main).receiveResult(it.intent, Activity.RESULT_OK, null) }
            settle()
            println("after tapping $name:\n  " + shownTexts(main.window.decorView).joinToString("\n  "))
        }
    }
}
