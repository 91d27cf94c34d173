/*
 * Click listener for two unrelated screens, where the selector decides how target is cast: 0 shows
 * the splash screen's loaded interstitial ad, and 1 acts as back on ConfigActivity. A target of
 * the wrong type fails with a cast exception.
 */
package unnamed

import android.view.View
import com.free.fast.vpn.firevpn.SplashInterstitialCallback
import com.free.fast.vpn.firevpn.SplashLoadAdCallback
import com.github.shadowsocks.plugin.obfs_local.ConfigActivity
import com.google.android.gms.ads.interstitial.InterstitialAd

class SplashAdClickListener(private val selector: Int, private val target: Any) :
    View.OnClickListener {

    override fun onClick(view: View?) {
        when (selector) {
            0 -> {
                val activity = (target as SplashLoadAdCallback).getOuter()
                val interstitialAd: InterstitialAd? = activity.mInterstitialAd
                if (interstitialAd != null) {
                    // The full-screen callback is attached before show so that it receives the
                    // ad's events.
                    interstitialAd.setFullScreenContentCallback(SplashInterstitialCallback(activity))
                    activity.mInterstitialAd?.show(activity)
                }
            }
            1 -> (target as ConfigActivity).onBackPressed()
            else -> throw KotlinNullPointerException()
        }
    }
}
