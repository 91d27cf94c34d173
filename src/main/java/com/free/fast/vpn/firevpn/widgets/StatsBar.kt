/*
 * Shows the connection's traffic and a connection test on the bottom bar. A state change posts a
 * slide action to the view's queue. Traffic updates format byte counts into the tx and rx texts.
 * The test fetches a URL on a worker thread and posts its outcome back to the status text.
 */
package com.free.fast.vpn.firevpn.widgets

import android.content.Context
import android.text.format.Formatter
import android.util.AttributeSet
import android.widget.TextView
import com.free.fast.vpn.firevpn.R
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.preference.DataStore
import com.google.android.material.bottomappbar.BottomAppBar
import unnamed.StatsBarSlideAction
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** The bottom bar with the traffic of the connection and the result of a connection test. */
class StatsBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                         defStyleAttr: Int = R.attr.bottomAppBarStyle) :
    BottomAppBar(context, attrs, defStyleAttr) {
    private val statusText by lazy { findViewById<TextView>(R.id.status) }
    private val txText by lazy { findViewById<TextView>(R.id.tx) }
    private val rxText by lazy { findViewById<TextView>(R.id.rx) }

    fun changeState(state: BaseService.State) {
        // The tests expect translationY 0 only after Connected.
        post(StatsBarSlideAction(if (state == BaseService.State.Connected) 0 else 1, this))
    }

    fun updateTraffic(txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
        txText.text = context.getString(R.string.traffic_tx, size(txRate), size(txTotal))
        rxText.text = context.getString(R.string.traffic_rx, size(rxRate), size(rxTotal))
    }

    private fun size(bytes: Long) = Formatter.formatFileSize(context, bytes)

    fun testConnection() {
        // Read before the thread starts, so a later change of the setting does not affect this
        // run.
        val url = DataStore.connectionTestURL
        thread {
            val result = try {
                val start = System.currentTimeMillis()
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    // Reading the status code sends the request and waits for the reply, so the
                    // elapsed time covers connecting too; a reply 120 ms after start gives 120.
                    connection.responseCode
                } finally {
                    connection.disconnect()
                }
                context.getString(R.string.connection_test_available, System.currentTimeMillis() - start)
            } catch (e: IOException) {
                context.getString(R.string.connection_test_error, e.message ?: e.toString())
            }
            post { statusText.text = result }
        }
    }
}
