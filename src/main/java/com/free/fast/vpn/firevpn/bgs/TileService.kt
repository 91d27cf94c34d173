/*
 * Mirrors the service's state on a quick-settings tile while the system listens, connecting a
 * ShadowsocksConnection on start and disconnecting it on stop. The report made on binding and
 * every later one pass through stateChanged, which saves the state and redraws the tile. onClick
 * then starts or stops the service from that saved state.
 */
package com.free.fast.vpn.firevpn.bgs

import android.service.quicksettings.Tile
import com.free.fast.vpn.firevpn.R
import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.preference.DataStore
import unnamed.TileIconSupplier
import android.service.quicksettings.TileService as BaseTileService

/** Quick-settings tile that shows the service's state and starts or stops it. */
class TileService : BaseTileService(), ShadowsocksConnection.Callback {
    /**
     * Each icon is built on first use and then reused.
     */
    private val iconBusy by lazy(TileIconSupplier(0, this))
    private val iconActive by lazy(TileIconSupplier(1, this))
    private val iconIdle by lazy(TileIconSupplier(2, this))
    private val connection = ShadowsocksConnection()
    /**
     * Idle until the first report, so a click before binding starts the service.
     */
    private var state = BaseService.State.Idle

    override fun onStartListening() {
        super.onStartListening()
        connection.connect(this, this)
    }

    override fun onStopListening() {
        connection.disconnect(this)
        super.onStopListening()
    }

    override fun onServiceConnected(service: IShadowsocksService) = stateChanged(
        BaseService.State.values()[service.state], PrivateDatabase.profileDao.get(DataStore.profileId)?.formattedName, null)

    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        this.state = state
        // Without a bound tile only the saved state changes.
        val tile = qsTile ?: return
        when (state) {
            BaseService.State.Connected -> {
                tile.icon = iconActive
                tile.state = Tile.STATE_ACTIVE
            }
            BaseService.State.Connecting, BaseService.State.Stopping -> {
                tile.icon = iconBusy
                tile.state = Tile.STATE_UNAVAILABLE
            }
            else -> {
                tile.icon = iconIdle
                tile.state = Tile.STATE_INACTIVE
            }
        }
        // Connected to US-East, the label reads US-East; any other state shows the app name.
        tile.label = if (state == BaseService.State.Connected) profileName else getString(R.string.app_name)
        tile.updateTile()
    }

    override fun onClick() = if (state.canStop) Core.stopService() else Core.startService()
}
