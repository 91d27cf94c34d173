/*
 * Drives the main screen of a proxy/VPN client: it binds to the background service through a
 * ShadowsocksConnection, and every state the service reports (on bind, on change, on unbind) goes
 * through changeState, which updates the toggle button, stats bar, connection image, status text
 * and server row. Interstitial ads are loaded at creation, shown when a Connected state arrives or
 * when Stopped follows a connection, and reloaded after dismissal. toggle starts or stops the
 * service; in vpn mode it first asks the system for VPN permission, and the answer returns through
 * onActivityResult. Shortly after creation, unless already connected, it measures TCP connect time
 * to every stored profile on background threads. Bandwidth updates are requested only between
 * onStart and onStop.
 */
package com.free.fast.vpn.firevpn

import android.app.Activity
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.graphics.Color
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.os.StrictMode
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import com.free.fast.vpn.firevpn.widgets.ListHolderListener
import com.free.fast.vpn.firevpn.widgets.ServiceButton
import com.free.fast.vpn.firevpn.widgets.StatsBar
import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.preference.OnPreferenceDataStoreChangeListener
import com.github.shadowsocks.preference.RoomPreferenceDataStore
import com.github.shadowsocks.utils.SingleInstanceActivity
import com.github.shadowsocks.utils.printLog
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.hbb20.CountryCodePicker
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import java.sql.SQLException
import unnamed.ConnectClickListener

class MainActivity : AppCompatActivity(), ShadowsocksConnection.Callback,
    OnPreferenceDataStoreChangeListener, CountryCodePicker.OnCountryChangeListener {
    companion object {
        /**
         * Request code for the system VPN permission dialog; onActivityResult acts only on this
         * code and passes any other one to the superclass.
         */
        private const val REQUEST_CONNECT = 1
    }

    private lateinit var mAdView : AdView
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var fab: ServiceButton
    lateinit var baglan_layout: LinearLayout
    private lateinit var change_server: LinearLayout
    lateinit var stats: StatsBar
    private lateinit var snackbar: CoordinatorLayout
    var ccp: CountryCodePicker? = null;
    private var countryCode: String? = null;
    private lateinit var baglan: ImageView;
    private lateinit var update_ip_ui: TextView;
    private lateinit var now_connect_server_text: TextView
    /**
     * Set to 1 on Connected and to 0 on Stopped, so a Stopped state shows an interstitial only
     * when this activity saw a Connected state before it.
     */
    private var baglimi: Int = 0;
    private lateinit var now_connect_server: LinearLayout;
    private lateinit var waittext: TextView;
    var ulkesec: Int = 0;
    lateinit var select_server: TextView;
    private lateinit var oyver: LinearLayout;
    private lateinit var reviewInfo: ReviewInfo;
    /**
     * Null until a load succeeds, and cleared again once the ad is dismissed or fails to show;
     * showInterstitial depends on that null to decide between showing and loading.
     */
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * True while a load request is in flight, so showInterstitial does not start a second load on
     * top of it.
     */
    private var mAdIsLoading: Boolean = false

    var ulke: String = "US"

    private val customTabsIntent by lazy {
        CustomTabsIntent.Builder().apply {
            setColorScheme(CustomTabsIntent.COLOR_SCHEME_SYSTEM)
            setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, CustomTabColorSchemeParams.Builder().apply {
                setToolbarColor(ActivityCompat.getColor(this@MainActivity, R.color.light_color_primary))
            }.build())
            setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, CustomTabColorSchemeParams.Builder().apply {
                setToolbarColor(ActivityCompat.getColor(this@MainActivity, R.color.dark_color_primary))
            }.build())
        }.build()
    }

    /**
     * Last state applied by changeState; fab.changeState receives it as the previous state, which
     * is why it is only overwritten at the end of changeState.
     */
    var state = BaseService.State.Idle
    private val handler = Handler(Looper.getMainLooper())
    private val connection = ShadowsocksConnection(handler, true)

    private fun changeState(
        state: BaseService.State,
        msg: String? = null,
        animate: Boolean = false
    ) {
        // this.state still holds the previous state here, so the button can animate from old to
        // new.
        fab.changeState(state, this.state, animate)
        stats.changeState(state)
        // Views are looked up on every call because several of these fields are assigned only
        // here, and the Idle call in onCreate must find them before the service reports anything.
        baglan = findViewById(R.id.img_connect)
        change_server = findViewById(R.id.change_server)
        now_connect_server_text = findViewById(R.id.now_connect_server_text)
        now_connect_server = findViewById(R.id.now_connect_server)
        update_ip_ui = findViewById(R.id.update_ip_ui)
        // States are matched by enum name; any state other than these four only updates the button
        // and stats bar.
        if (state.toString().equals("Idle")) {
            baglan.setImageResource(R.drawable.ic_off)
            update_ip_ui.setText(this.getString(R.string.update_ip))
            update_ip_ui.setTextColor(Color.parseColor("#ffffff"))
            change_server.setVisibility(View.GONE)
            now_connect_server.setVisibility(View.GONE)
        }
        if (state.toString().equals("Connecting")) {

            update_ip_ui.setText(this.getString(R.string.connecting))
            update_ip_ui.setTextColor(Color.parseColor("#ffffff"))


        }
        if (state.toString().equals("Connected")) {

            // Looks up the active profile by DataStore.profileId; a SQLException is logged and
            // treated as no profile, which skips the server name and analytics event but still
            // applies the rest of the Connected UI.
            val profile = try {
                PrivateDatabase.profileDao.get(DataStore.profileId)
            } catch (e: SQLException) {
                printLog(e)
                null
            }
            if (profile != null) {
                now_connect_server_text.setText(profile.formattedName)
                // Dashes are removed for the event parameter, so a formatted name "US-1" is logged
                // as "US1".
                val profile_name: String = profile.formattedName.replace("-", "")
                val bundle: Bundle = Bundle()
                bundle.putString("server_ip", profile.host)
                bundle.putString("profile_name", profile_name)
                firebaseAnalytics.logEvent("Connected2", bundle);
            }
            now_connect_server.setVisibility(View.VISIBLE)
            baglan.setImageResource(R.drawable.ic_on)
            update_ip_ui.setText(this.getString(R.string.connected))
            change_server.setVisibility(View.VISIBLE)
            baglimi = 1
            // Runs on every Connected state, including the one reported by onServiceConnected when
            // the activity binds while the service is already connected.
            showInterstitial()

            update_ip_ui.setTextColor(Color.parseColor("#01ff5a"))


        }
        if (state.toString().equals("Stopped")) {
            baglan.setImageResource(R.drawable.ic_off)
            change_server.setVisibility(View.GONE)
            now_connect_server.setVisibility(View.GONE)
            update_ip_ui.setText(this.getString(R.string.update_ip))

            // Only a stop that follows a Connected state seen here triggers an interstitial; the
            // flag is reset right after.
            if (baglimi == 1) {
                showInterstitial()
            }
            baglimi = 0
            update_ip_ui.setTextColor(Color.parseColor("#ffffff"))


        }
        // A non-null message from the service is shown as an error snackbar anchored above the
        // button.
        if (msg != null) snackbar(getString(R.string.vpn_error, msg)).show()
        this.state = state
    }

    private fun loadAd() {
        mAdIsLoading = true
        var adRequest = AdRequest.Builder().build()

        // Both callbacks clear mAdIsLoading; success keeps the ad for showInterstitial, failure
        // leaves it null so a later showInterstitial call starts a new load.
        InterstitialAd.load(this,getString(R.string.admob_interstitial), adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad has loaded.
                mAdIsLoading = false
                mInterstitialAd = interstitialAd
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                mAdIsLoading = false
                mInterstitialAd = null

            }
        })
    }

    /**
     * RESULT_OK starts the service, any other result shows a permission-denied snackbar; toggle
     * also calls this directly with RESULT_OK when no permission dialog is needed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = when (requestCode) {
        REQUEST_CONNECT -> {
            if (resultCode == Activity.RESULT_OK) Core.startService() else {
                snackbar().setText(R.string.vpn_permission_denied).show()
            }
        }
        else -> super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Disconnecting before connecting resets the binding so the activity binds again to a fresh
     * service instance.
     */
    override fun onBinderDied() {
        connection.disconnect(this)
        connection.connect(this, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The relaxed thread policy is installed before super.onCreate, so it already applies to
        // all of the setup below.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // When register returns null, none of the setup below runs, so no layout is set and no
        // lateinit field is assigned.
        if (SingleInstanceActivity.register(this) != null) {
            setContentView(R.layout.layout_main)
            FirebaseMessaging.getInstance().isAutoInitEnabled = true
            firebaseAnalytics = Firebase.analytics
            mAdView = findViewById(R.id.adView);

            val adRequest = AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
            loadAd()

            oyver = findViewById(R.id.oyver)
            val reviewManager = ReviewManagerFactory.create(this)

            val request = reviewManager.requestReviewFlow()
            // reviewInfo is set and the oyver button made visible only when the request succeeds,
            // so the click handler below can only be reached once reviewInfo has been initialized.
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    reviewInfo = task.result
                    oyver.setVisibility(View.VISIBLE)
                } else {
                    Core.analytics.logEvent("review_failed", Bundle())
                }
            }

            oyver.setOnClickListener(View.OnClickListener {
                val flow = reviewManager.launchReviewFlow(this@MainActivity, reviewInfo)
                flow.addOnCompleteListener { task ->
                    Core.analytics.logEvent("review_click_success", Bundle())
                }
            })
            snackbar = findViewById(R.id.snackbar)
            snackbar.setOnApplyWindowInsetsListener(ListHolderListener)

            stats = findViewById(R.id.stats)
            stats.setOnClickListener(ConnectClickListener(0, this))
            ccp = findViewById(R.id.country_code_picker)

            ccp!!.setOnCountryChangeListener(this)
            val settings = getSharedPreferences(applicationContext.packageName, Context.MODE_PRIVATE)
            // The country list comes from the "clist" key in the app's private preferences,
            // defaulting to an empty string.
            val list: String? = settings.getString("clist", "")
            ccp!!.setCustomMasterCountries(list)


            fab = findViewById(R.id.fab)
            baglan_layout = findViewById(R.id.baglan_layout)
            baglan_layout.setOnClickListener(ConnectClickListener(1, this))
            change_server = findViewById(R.id.change_server)
            change_server.setOnClickListener(ConnectClickListener(2, this))
            baglan = findViewById(R.id.img_connect)
            baglan.setOnClickListener(ConnectClickListener(3, this))

            fab.setOnApplyWindowInsetsListener(object : View.OnApplyWindowInsetsListener {
                override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
                    (v.getLayoutParams() as ViewGroup.MarginLayoutParams).apply {
                        // The bottom margin is the system window's bottom inset plus the standard
                        // bottom-bar FAB margin, so the button stays above the navigation bar.
                        bottomMargin =
                            insets.systemWindowInsetBottom +
                                    resources.getDimensionPixelOffset(R.dimen.mtrl_bottomappbar_fab_bottom_margin)
                    }.let { v.setLayoutParams(it); return insets }
                }
            })

            // Putting the UI into Idle first gives every view a defined state before the service
            // binding reports the real one.
            changeState(BaseService.State.Idle)
            connection.connect(this, this)
            DataStore.connection = connection
            DataStore.publicStore.registerChangeListener(this)
            // Built-in servers are refreshed unless the user turned this off; the flag defaults to
            // true.
            if (DataStore.publicStore.getBoolean("isAutoUpdateServers", true)) {
                Core.updateBuiltinServers()
            }
            waittext = findViewById(R.id.waittext)
            // 1.5 s after creation, if not connected, every stored profile is pinged; 3.5 s later
            // (5 s after creation) waittext reads "OK", even when the database read failed and no
            // pings started.
            Handler(Looper.getMainLooper()).postDelayed({
                if (state !== BaseService.State.Connected) {
                    val list: List<Profile>? = try {
                        PrivateDatabase.profileDao.listAll()
                    } catch (e: SQLiteCantOpenDatabaseException) {
                        printLog(e)
                        null
                    } catch (e: SQLException) {
                        printLog(e)
                        null
                    }
                    if (list != null) {
                        for (profile in list) {
                            pingServer(profile.formattedName, profile.host, profile.remotePort)
                        }
                    }
                    Handler(Looper.getMainLooper()).postDelayed({
                        waittext.setText("OK")
                        waittext.setTextColor(Color.parseColor("#FFFFFF"))
                    }, 3500)
                } else {
                    waittext.setVisibility(View.GONE)
                }
            }, 1500)

        }
    }

    private fun pingServer(profileName: String, host: String, port: Int) {
        // Each profile gets its own thread, because testConnection blocks for up to two 5-second
        // connect attempts.
        Thread { testConnection(profileName, host, port) }.start()
    }

    // Stores the best TCP connect time of two attempts for the profile, or -1 when both fail.
    private fun testConnection(profilename: String, host: String, port: Int) {
        // Example: attempts taking 120 ms and 80 ms store 80; a failed attempt followed by 95 ms
        // stores 95; two failures store -1.
        val retry = 2
        var minOutTime = -1L
        for (i in 0 until retry) {
            var outTime = -1L
            try {
                val start = System.currentTimeMillis()
                val socket = Socket()
                // Connect time only, with a 5000 ms timeout; any exception leaves outTime at -1 so
                // that attempt is ignored in the minimum.
                socket.connect(InetSocketAddress(host, port), 5_000)
                val end = System.currentTimeMillis()
                outTime = end - start
                socket.close()
            } catch (e: UnknownHostException) {
                android.util.Log.e("testConnection21", e.toString())
            } catch (e: IOException) {
                android.util.Log.e("testConnection22", e.toString())
            } catch (ie: Exception) {
                android.util.Log.e("testConnection23", ie.toString())
            }
            if (outTime != -1L) {
                if (minOutTime == -1L || outTime < minOutTime) {
                    minOutTime = outTime
                }
            }
        }
        // Runs on the ping thread and passes the result as a string together with the profile's
        // formatted name.
        PrivateDatabase.profileDao
            .pingi(minOutTime.toString(), profilename)
    }

    /**
     * Country selections are accepted but not acted upon here.
     */
    override fun onCountrySelected() = Unit

    override fun onDestroy() {
        super.onDestroy()
        // The listener is unregistered and the binding dropped so the store and service no longer
        // call back into a destroyed activity.
        DataStore.publicStore.unregisterChangeListener(this)
        connection.disconnect(this)
        BackupManager(this).dataChanged()
        // Drops anything still queued on this handler, such as a reconnect posted by
        // onPreferenceDataStoreChanged.
        handler.removeCallbacksAndMessages(null)

        if (findViewById<AdView>(R.id.adView) != null) findViewById<AdView>(R.id.adView).destroy()

    }

    override fun onPause() {

        if (findViewById<AdView>(R.id.adView) != null) findViewById<AdView>(R.id.adView).pause();
        super.onPause()
    }

    /**
     * A change of serviceMode rebinds the service, posted to the main handler so disconnect and
     * connect run on the main thread.
     */
    override fun onPreferenceDataStoreChanged(store: RoomPreferenceDataStore, key: String) {
        when (key) {
            "serviceMode" -> handler.post {
                connection.disconnect(this)
                connection.connect(this, this)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (findViewById<AdView>(R.id.adView) != null) findViewById<AdView>(R.id.adView).resume();
    }

    /**
     * The service reports its state as an index into BaseService.State.values(); a RemoteException
     * while reading it falls back to Idle.
     */
    override fun onServiceConnected(service: IShadowsocksService) = changeState(try {
        BaseService.State.values()[service.state]
    } catch (_: RemoteException) {
        BaseService.State.Idle
    })


    override fun onServiceDisconnected() = changeState(BaseService.State.Idle)

    override fun onStart() {
        super.onStart()
        // Requests traffic updates every 500 ms while the activity is visible; onStop sets the
        // timeout back to 0.
        connection.setBandwidthTimeout(500)
    }

    override fun onStop() {
        connection.setBandwidthTimeout(0)
        super.onStop()
    }

    /**
     * With an ad ready it is shown; otherwise a load starts unless one is already running, so the
     * first call after a failed load usually shows nothing.
     */
    private fun showInterstitial() {
        if (mInterstitialAd != null) {
            // Show the ad.
            val fullScreenContentCallback = object : FullScreenContentCallback() {
                // After dismissal the used ad is dropped and a new one loaded for the next connect
                // or disconnect.
                override fun onAdDismissedFullScreenContent() {
                    mInterstitialAd = null
                    loadAd()
                }

                // A failed show only clears the ad; the next showInterstitial call then starts a
                // fresh load.
                override fun onAdFailedToShowFullScreenContent(p0: AdError) {
                    mInterstitialAd = null
                }

                override fun onAdShowedFullScreenContent() {

                }
            }
            mInterstitialAd?.setFullScreenContentCallback(fullScreenContentCallback)
            mInterstitialAd?.show(this)
        } else {
            if (!mAdIsLoading) loadAd()

        }
    }

    /**
     * Long-duration snackbar in the coordinator layout, anchored to the button so it appears above
     * it; callers can create it with empty text and set the text later.
     */
    fun snackbar(text: CharSequence = ""): Snackbar {
            return Snackbar.make(snackbar, text, Snackbar.LENGTH_LONG).apply {
            anchorView = fab
        }
    }

    /**
     * Service-driven changes animate the button; the profile name passed by the service is not
     * used here.
     */
    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        changeState(state, msg, true)
    }

    /**
     * A stoppable state stops the service; otherwise vpn mode asks VpnService.prepare for a
     * permission intent, and a null intent means permission is already granted. Any other mode
     * starts directly. Every Throwable is logged and swallowed.
     */
    fun toggle() = try {
        if (state.canStop) Core.stopService() else if (DataStore.serviceMode == "vpn") {
            val intent = VpnService.prepare(this)
            if (intent != null) startActivityForResult(
                intent,
                REQUEST_CONNECT
            ) else onActivityResult(REQUEST_CONNECT, Activity.RESULT_OK, null)
        } else Core.startService()
    } catch (e: Throwable) {
        printLog(e)
    }

    /**
     * Only updates for profile id 0 reach the stats bar; this.stats is needed because the
     * parameter shadows the field.
     */
    override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
        if (profileId == 0L) this.stats.updateTraffic(
            stats.txRate,
            stats.rxRate,
            stats.txTotal,
            stats.rxTotal
        )
    }

    /**
     * Persisted traffic totals are not shown on this screen.
     */
    override fun trafficPersisted(profileId: Long) = Unit
}
