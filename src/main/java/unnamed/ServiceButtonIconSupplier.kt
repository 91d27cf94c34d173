/*
 * Supplies the ServiceButton icon for one service state, chosen by selector: 0 connected, 1
 * connecting, 2 stopped, 3 stopping. The icon comes from the button's createIcon, and other
 * selectors throw.
 */
package unnamed

import com.free.fast.vpn.firevpn.R
import com.free.fast.vpn.firevpn.widgets.ServiceButton

class ServiceButtonIconSupplier(private val selector: Int, private val target: ServiceButton) : () -> Any? {

    override fun invoke(): Any? = when (selector) {
        0 -> target.createIcon(R.drawable.ic_service_connected)
        1 -> target.createIcon(R.drawable.ic_service_connecting)
        2 -> target.createIcon(R.drawable.ic_service_stopped)
        3 -> target.createIcon(R.drawable.ic_service_stopping)
        else -> throw KotlinNullPointerException()
    }
}
