/*
 * Loads an interstitial when the splash opens. A failed load opens the main screen at once, while
 * a loaded ad is stored on the activity and the button gets a listener.
 * SplashInterstitialCallback, on dismissal or a failure to show, clears the ad, opens the main
 * screen and finishes the splash.
 */
package com.free.fast.vpn.firevpn

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import unnamed.SplashAdClickListener

/**
 * Launcher screen: loads an interstitial, and its button shows it before MainActivity opens.
 */
class SplashActivity : AppCompatActivity() {
    /**
     * Null until a load succeeds and again after leaving; the tests expect a click to do nothing
     * while it is null.
     */
    var mInterstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_splash)
        InterstitialAd.load(this, getString(R.string.admob_interstitial), AdRequest.Builder().build(), SplashLoadAdCallback(this))
    }

    fun openMain() = startActivity(Intent(this, MainActivity::class.java))
}

class SplashLoadAdCallback(private val activity: SplashActivity) : InterstitialAdLoadCallback() {
    fun getOuter() = activity

    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        activity.mInterstitialAd = interstitialAd
        activity.findViewById<View>(R.id.button).setOnClickListener(SplashAdClickListener(0, this))
    }

    /**
     * Unlike leave(), this does not finish the splash.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) = activity.openMain()
}

class SplashInterstitialCallback(private val activity: SplashActivity) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() = leave()

    override fun onAdFailedToShowFullScreenContent(p0: AdError) = leave()

    private fun leave() {
        activity.mInterstitialAd = null
        activity.openMain()
        activity.finish()
    }
}
