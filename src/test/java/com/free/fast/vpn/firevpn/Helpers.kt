package com.free.fast.vpn.firevpn

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.preference.DataStore
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration

fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun waitFor(done: () -> Boolean) {
    repeat(500) {
        idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

/** Serves the body over HTTP on this machine and gives its URL. */
fun serve(body: String): String {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(body.toByteArray()) } }
    server.start()
    return "http://127.0.0.1:${server.address.port}/"
}

/** A port on this machine that accepts TCP connections; closedPort() refuses them. */
private val listening = mutableListOf<ServerSocket>()
fun openPort() = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { listening += it }.localPort
fun closedPort() = ServerSocket(0).use { it.localPort }

/** Points the server list at "name host port" lines served on this machine. */
fun servers(vararg lines: String) = DataStore.publicStore.put("serverListUrl", serve(lines.joinToString("\n")))

fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

fun shownTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

fun visibility(activity: MainActivity, id: Int) = activity.findViewById<View>(id).visibility

fun click(activity: MainActivity, id: Int) = activity.findViewById<View>(id).performClick()

fun snackbarText(activity: MainActivity) = text(activity, com.google.android.material.R.id.snackbar_text)

fun imageOf(activity: MainActivity, id: Int) = shadowOf(activity.findViewById<ImageView>(id).drawable).createdFromResId

/** Switches to the first profile and starts it, as a user's toggle in "vpn" mode with consent. */
fun connect(activity: MainActivity) {
    DataStore.profileId = 1
    activity.toggle()
    waitFor { activity.state == BaseService.State.Connected }
}
