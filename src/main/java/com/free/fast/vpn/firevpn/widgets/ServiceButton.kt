/*
 * Picks one of four lazily built icons for a service state and sets it on the floating action
 * button, starting it only when the change is animated and the drawable can animate.
 */
package com.free.fast.vpn.firevpn.widgets

import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.content.res.AppCompatResources
import com.free.fast.vpn.firevpn.R
import com.github.shadowsocks.bg.BaseService
import com.google.android.material.floatingactionbutton.FloatingActionButton
import unnamed.ServiceButtonIconSupplier

/** The button that shows the service's state by its icon. */
class ServiceButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                              defStyleAttr: Int = R.attr.floatingActionButtonStyle) :
    FloatingActionButton(context, attrs, defStyleAttr) {
    /**
     * Built on first use; the tests expect ic_service_connected, connecting, stopped and stopping
     * from these four.
     */
    private val iconConnected by lazy(ServiceButtonIconSupplier(0, this))
    private val iconConnecting by lazy(ServiceButtonIconSupplier(1, this))
    private val iconStopped by lazy(ServiceButtonIconSupplier(2, this))
    private val iconStopping by lazy(ServiceButtonIconSupplier(3, this))

    fun createIcon(resId: Int) = AppCompatResources.getDrawable(context, resId)

    fun changeState(state: BaseService.State, previousState: BaseService.State, animate: Boolean) {
        // Idle, Stopped and any other state share the stopped icon.
        val icon = when (state) {
            BaseService.State.Connected -> iconConnected
            BaseService.State.Connecting -> iconConnecting
            BaseService.State.Stopping -> iconStopping
            else -> iconStopped
        } as Drawable
        setImageDrawable(icon)
        // Without animate, an animated drawable is set but not started.
        if (animate && icon is Animatable) icon.start()
    }
}
