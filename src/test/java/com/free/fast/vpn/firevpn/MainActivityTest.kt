/*
 * Drives MainActivity under Robolectric against servers listed by a local HTTP server. Core's
 * service runs in the test process and only opens a TCP connection to the profile's host and port.
 * A line with openPort() therefore connects, and one with closedPort() stops with Connection
 * refused. Each test launches the activity and triggers a toggle, click or callback. It then lets
 * the main looper run with idle or waitFor and checks views, the state, stored profiles and log
 * lines written under the FirebaseAnalytics and Ads tags.
 */
package com.free.fast.vpn.firevpn

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.graphics.Color
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService.State
import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.database.ProfileDao
import com.github.shadowsocks.database.ProfileDao_Impl
import com.github.shadowsocks.preference.DataStore
import com.hbb20.CountryCodePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** The user gave the VPN consent before, so toggle starts at once. */
    @Before
    fun consentGiven() = ShadowVpnService.setPrepareResult(null)

    /**
     * Matches the name followed by a space, so events("Connected") would not count Connected2
     * lines.
     */
    private fun events(name: String) = logged("FirebaseAnalytics").filter { it.startsWith("$name ") }

    @Test
    fun launchShowsIdle() = assertShowsIdle(launch().get())

    private fun assertShowsIdle(activity: MainActivity) {
        assertEquals(activity.getString(R.string.update_ip), text(activity, R.id.update_ip_ui))
        assertEquals(View.GONE, visibility(activity, R.id.change_server))
        assertEquals(View.GONE, visibility(activity, R.id.now_connect_server))
        // Idle look: update_ip text, both server rows gone and the off image.
        assertEquals(R.drawable.ic_off, imageOf(activity, R.id.img_connect))
    }

    @Test
    fun connectAndDisconnect() {
        servers("US-East 127.0.0.1 ${openPort()}")
        val activity = launch().get()
        // connect() selects profile 1, the first line served, and waits for Connected.
        connect(activity)
        assertEquals(activity.getString(R.string.connected), text(activity, R.id.update_ip_ui))
        assertEquals(Color.parseColor("#01ff5a"), activity.findViewById<TextView>(R.id.update_ip_ui).currentTextColor)
        assertEquals("US-East", text(activity, R.id.now_connect_server_text))
        assertEquals(View.VISIBLE, visibility(activity, R.id.change_server))
        assertEquals(View.VISIBLE, visibility(activity, R.id.now_connect_server))
        assertEquals(R.drawable.ic_on, imageOf(activity, R.id.img_connect))
        val event = events("Connected2").single()
        // The event carries the host, and a profile name without the hyphen of US-East.
        assertTrue(event, "server_ip=127.0.0.1" in event && "profile_name=USEast" in event)

        activity.toggle()
        // stopService reports Stopping and Stopped on the calling thread, so one idle() is enough
        // for the views.
        idle()
        assertEquals(State.Stopped, activity.state)
        assertShowsIdle(activity)
    }

    @Test
    fun buttonAndBarFollowState() {
        val activity = launch().get()
        val stats = activity.findViewById<View>(R.id.stats)
        for ((state, icon) in listOf(State.Connecting to R.drawable.ic_service_connecting,
            State.Connected to R.drawable.ic_service_connected, State.Stopping to R.drawable.ic_service_stopping,
            State.Stopped to R.drawable.ic_service_stopped)) {
            // The state is fed to the activity directly; no service is started.
            activity.stateChanged(state, null, null)
            // A second passes so the bar's posted slide can finish before translationY is read.
            idle(1000)
            assertEquals(icon, imageOf(activity, R.id.fab))
            assertEquals(state.name, state == State.Connected, stats.translationY == 0f)
            if (state == State.Connecting) assertEquals(activity.getString(R.string.connecting), text(activity, R.id.update_ip_ui))
        }
    }

    @Test
    fun refusedPortShowsError() {
        servers("DE-Berlin 127.0.0.1 ${closedPort()}")
        val activity = launch().get()
        DataStore.profileId = 1
        activity.toggle()
        waitFor { activity.state == State.Stopped }
        // Core reports the exception message with Stopped, and the activity shows it inside
        // vpn_error.
        assertEquals(activity.getString(R.string.vpn_error, "Connection refused"), snackbarText(activity))
    }

    @Test
    fun vpnConsent() {
        servers("US-East 127.0.0.1 ${openPort()}")
        // A non-null prepare result means consent is still needed, so toggle asks for it by
        // starting an activity for result.
        ShadowVpnService.setPrepareResult(Intent("android.net.VpnService"))
        val activity = launch().get()
        DataStore.profileId = 1
        activity.toggle()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(activity.getString(R.string.vpn_permission_denied), snackbarText(activity))
        // Denied consent leaves the service untouched.
        assertEquals(State.Idle, activity.state)

        activity.toggle()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        waitFor { activity.state == State.Connected }
        activity.toggle()
        idle()

        // In proxy mode no consent is asked: nothing is started for result.
        DataStore.publicStore.put("serviceMode", "proxy")
        activity.toggle()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        waitFor { activity.state == State.Connected }
    }

    @Test
    fun rebindShowsCurrentState() {
        servers("US-East 127.0.0.1 ${openPort()}")
        val activity = launch().get()
        connect(activity)
        // Each case first forces a stale Stopped view, then rebinds by a service-mode change or a
        // dead binder; the activity must read Connected from Core again.
        for (rebind in listOf({ DataStore.publicStore.put("serviceMode", "proxy") }, activity::onBinderDied)) {
            activity.stateChanged(State.Stopped, null, null)
            idle()
            rebind()
            idle()
            assertEquals(State.Connected, activity.state)
            assertEquals(activity.getString(R.string.connected), text(activity, R.id.update_ip_ui))
        }
    }

    @Test
    fun serverListUpdate() {
        // No serverListUrl yet, so launching stores no profiles.
        launch().pause().stop().destroy()
        assertTrue(PrivateDatabase.profileDao.listAll().isEmpty())

        servers("US-East 127.0.0.1 1", "DE-Berlin 127.0.0.1 2", "us-West 127.0.0.1 3")
        launch().pause().stop().destroy()
        assertEquals(listOf("US-East", "DE-Berlin", "us-West"), PrivateDatabase.profileDao.listAll().map { it.formattedName })
        val activity = launch().get()
        // Countries are the lowercased name parts before the hyphen, duplicates dropped: US-East,
        // DE-Berlin and us-West give us, de, us, hence us,de.
        assertEquals("us,de", activity.getSharedPreferences(activity.packageName, 0).getString("clist", null))
        val picker = activity.findViewById<CountryCodePicker>(R.id.country_code_picker)
        // The picker keeps this value in a private field, read here by reflection.
        assertEquals("us,de", CountryCodePicker::class.java.getDeclaredField("customMasterCountriesParam")
            .apply { isAccessible = true }.get(picker))
    }

    @Test
    fun pingsAfterLaunch() {
        servers("US-East 127.0.0.1 ${openPort()}", "DE-Berlin 127.0.0.1 ${closedPort()}")
        val activity = launch().get()
        idle(1500)
        waitFor { PrivateDatabase.profileDao.listAll().all { it.ping != null } }
        val (up, down) = PrivateDatabase.profileDao.listAll()
        assertTrue(up.ping!!.toLong() >= 0)
        // A refused port is stored as ping -1, and listAllMy is expected to leave that profile
        // out.
        assertEquals("-1", down.ping)
        assertEquals(listOf(up), (PrivateDatabase.profileDao as ProfileDao_Impl).listAllMy())
        assertEquals(activity.getString(R.string.wait), text(activity, R.id.waittext))
        idle(3500)
        // After five seconds in all, the wait text turns to OK.
        assertEquals("OK", text(activity, R.id.waittext))
    }

    @Test
    fun pingCheckWithoutDatabase() {
        val activity = launch().get()
        // Delegation keeps every other call on a fresh implementation; only listAll throws.
        PrivateDatabase.profileDao = object : ProfileDao by ProfileDao_Impl() {
            override fun listAll() = throw SQLiteCantOpenDatabaseException()
        }
        idle(5000)
        // A failing profile query must not stop the wait text from reaching OK.
        assertEquals("OK", text(activity, R.id.waittext))
    }

    @Test
    fun quickConnect() {
        servers("US-East 127.0.0.1 ${openPort()}", "DE-Berlin 127.0.0.1 ${openPort()}")
        val activity = launch().get()
        click(activity, R.id.img_connect)
        waitFor { activity.state == State.Connected }
        val profile = DataStore.profileId
        // The quick connect chooses one of the two profiles itself.
        assertTrue(profile in 1L..2L)
        idle(1500)
        assertEquals(View.GONE, visibility(activity, R.id.waittext))

        click(activity, R.id.img_connect)
        idle()
        assertEquals(State.Stopped, activity.state)
        // Stopping keeps the chosen profile, and each click logs one ClickImgConnect.
        assertEquals(profile, DataStore.profileId)
        assertEquals(2, events("ClickImgConnect").size)
    }

    @Test
    fun countryMode() {
        servers("DE-Berlin 127.0.0.1 ${openPort()}", "US-East 127.0.0.1 ${openPort()}")
        val activity = launch().get()
        click(activity, R.id.baglan_layout)
        // Country mode: ulkesec 1 with US chosen, the server row hidden and the country picker
        // shown.
        assertEquals(1, activity.ulkesec)
        assertEquals("US", activity.ulke)
        assertEquals(View.GONE, visibility(activity, R.id.select_server))
        assertFalse(activity.baglan_layout.isClickable)
        assertEquals(View.VISIBLE, visibility(activity, R.id.country_code_picker))
        assertEquals(1, events("ClickBaglanLayout").size)

        click(activity, R.id.img_connect)
        waitFor { activity.state == State.Connected }
        // US-East is the second line, so its profile id is 2.
        assertEquals(2L, DataStore.profileId)
    }

    @Test
    fun changeServer() {
        servers("DE-Berlin 127.0.0.1 ${openPort()}", "US-East 127.0.0.1 ${openPort()}")
        val activity = launch().get()
        click(activity, R.id.change_server)
        waitFor { activity.state == State.Connected }
        click(activity, R.id.change_server)
        idle()
        // The first click connects while idle; the second stops.
        assertEquals(State.Stopped, activity.state)

        DataStore.profileId = 1
        click(activity, R.id.baglan_layout)
        click(activity, R.id.change_server)
        waitFor { activity.state == State.Connected }
        // With US chosen, change_server moves from profile 1 to the US profile 2.
        assertEquals(2L, DataStore.profileId)
        assertEquals(3, events("ClickChangeServer").size)
    }

    @Test
    fun liveTraffic() {
        servers("US-East 127.0.0.1 ${openPort()}")
        val controller = launch()
        val activity = controller.get()
        connect(activity)
        val tx = activity.findViewById<TextView>(R.id.tx)
        idle(500)
        val zero = Formatter.formatFileSize(activity, 0)
        assertEquals(activity.getString(R.string.traffic_tx, zero, zero), tx.text.toString())

        // Arguments run tx rate, rx rate, tx total, rx total; only the update for id 0 is expected
        // on the bar, and the one for id 1 is ignored.
        activity.trafficUpdated(0, TrafficStats(2048, 0, 1_000_000, 0))
        activity.trafficUpdated(1, TrafficStats(1, 1, 1, 1))
        assertEquals(activity.getString(R.string.traffic_tx, Formatter.formatFileSize(activity, 2048),
            Formatter.formatFileSize(activity, 1_000_000)), tx.text.toString())
        assertEquals(activity.getString(R.string.traffic_rx, zero, zero), text(activity, R.id.rx))

        controller.pause().stop()
        tx.text = ""
        idle(1000)
        // Once stopped, no further traffic update rewrites the cleared text.
        assertEquals("", tx.text.toString())
    }

    @Test
    fun connectionTest() {
        servers("US-East 127.0.0.1 ${openPort()}")
        DataStore.publicStore.put("connectionTestURL", serve(""))
        val activity = launch().get()
        click(activity, R.id.stats)
        // The test thread sleeps so a started worker thread would have time to post; an idle
        // service must leave the status empty.
        Thread.sleep(300)
        idle()
        assertEquals("", text(activity, R.id.status))

        connect(activity)
        click(activity, R.id.stats)
        waitFor { Regex("\\d+ ms").matches(text(activity, R.id.status)) }
        DataStore.publicStore.put("connectionTestURL", "http://127.0.0.1:${closedPort()}/")
        click(activity, R.id.stats)
        // The error text is matched by its prefix before the message.
        waitFor { text(activity, R.id.status).startsWith(activity.getString(R.string.connection_test_error, "")) }
    }

    @Test
    fun mainScreenAds() {
        servers("US-East 127.0.0.1 ${openPort()}")
        val controller = launch()
        val activity = controller.get()
        val ads = { call: String -> logged("Ads").count { it == call } }
        assertEquals(1, ads("banner load"))
        assertEquals(1, ads("interstitial load"))
        activity.stateChanged(State.Stopped, null, null)
        idle()
        // A Stopped report without a preceding connection shows no interstitial.
        assertEquals(0, ads("interstitial show"))

        connect(activity)
        assertEquals(1, ads("interstitial show"))
        // Connecting shows the loaded interstitial and loads the next one.
        assertEquals(2, ads("interstitial load"))
        activity.toggle()
        idle()
        assertEquals(2, ads("interstitial show"))

        controller.pause().resume().pause().stop().destroy()
        // setup resumed once, and the chain pauses twice and resumes once: two pauses, two
        // resumes, one destroy.
        assertEquals(listOf(2, 2, 1), listOf("banner pause", "banner resume", "banner destroy").map(ads))
    }

    @Test
    fun reviewRequestFails() {
        val activity = launch().get()
        waitFor { events("review_failed").isNotEmpty() }
        // The review request fails in tests; the failure is logged and oyver stays hidden.
        assertEquals(View.GONE, visibility(activity, R.id.oyver))
    }
}
