package com.free.fast.vpn.firevpn.widgets

import android.view.View
import android.view.WindowInsets

/** Keeps a view's content above the system bar by padding it with the bottom inset. */
object ListHolderListener : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, insets.systemWindowInsetBottom)
        return insets
    }
}
