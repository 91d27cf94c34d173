// Stand-in for Google Mobile Ads, which needs Play services and Google's servers: no ad is fetched or
// drawn; each call is written to the log under the tag "Ads".
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View

internal fun log(call: String) = Log.i("Ads", call)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(p0: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

class AdView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    fun loadAd(request: AdRequest) = log("banner load")
    fun pause() = log("banner pause")
    fun resume() = log("banner resume")
    fun destroy() = log("banner destroy")
}
