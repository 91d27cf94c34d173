/*
 * Builds the tile icon for one service state from a drawable resource, using the TileService as
 * context: 0 busy, 1 active, 2 idle. Other selectors throw.
 */
package unnamed

import android.graphics.drawable.Icon
import com.free.fast.vpn.firevpn.R
import com.free.fast.vpn.firevpn.bgs.TileService

class TileIconSupplier(private val selector: Int, private val target: TileService) : () -> Icon {

    override fun invoke(): Icon = when (selector) {
        0 -> Icon.createWithResource(target, R.drawable.ic_service_busy)
        1 -> Icon.createWithResource(target, R.drawable.ic_service_active)
        2 -> Icon.createWithResource(target, R.drawable.ic_service_idle)
        else -> throw KotlinNullPointerException()
    }
}
