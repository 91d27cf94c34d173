// Stand-in for the proxy core's utilities.
package com.github.shadowsocks.utils

import android.app.Activity
import android.util.Log

// Lets one activity of a class live at a time in an app: a second one is finished and gets null.
object SingleInstanceActivity {
    private val live = mutableListOf<Activity>()

    @Synchronized
    fun register(activity: Activity): Activity? {
        live.removeAll { it.isDestroyed || it.application !== activity.application }
        if (live.any { it.javaClass == activity.javaClass }) {
            activity.finish()
            return null
        }
        live += activity
        return activity
    }
}

fun printLog(t: Throwable) = Log.w("shadowsocks", t)
