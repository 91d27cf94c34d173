/*
 * Runs the StatsBar behaviour's slide as a no-argument callback, up for selector 0 and down for 1,
 * while other selectors throw.
 */
package unnamed

import com.free.fast.vpn.firevpn.widgets.StatsBar

class StatsBarSlideAction(private val selector: Int, private val target: StatsBar) : () -> Unit {

    override fun invoke() {
        when (selector) {
            0 -> target.behavior.slideUp(target)
            1 -> target.behavior.slideDown(target)
            else -> throw KotlinNullPointerException()
        }
    }
}
