/*
 * Hands the application to Core.init as each process starts.
 */
package com.free.fast.vpn.firevpn

import android.app.Application
import com.github.shadowsocks.Core

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Core.init(this)
    }
}
