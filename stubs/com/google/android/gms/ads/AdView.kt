// Stand-in for the Google Mobile Ads banner classes (ads aren't served here): it reaches no network,
// and each load is reported as failed, on the main thread after the call.
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View

class AdSize(val width: Int, val height: Int) {
    companion object {
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

class AdRequest private constructor(val networkExtras: Map<Class<*>, Bundle>) {
    class Builder {
        private val extras = HashMap<Class<*>, Bundle>()
        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle) = apply { extras[adapterClass] = networkExtras }
        fun build() = AdRequest(extras)
    }
}

class LoadAdError(val code: Int, val message: String)

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class AdView(context: Context) : View(context) {
    private var adListener: AdListener? = null
    /**
     * The unit id and size are dropped unchecked, whereas the real AdView's loadAd throws when
     * either is unset.
     */
    fun setAdUnitId(adUnitId: String) {}
    fun setAdSize(adSize: AdSize) {}
    fun setAdListener(listener: AdListener?) { adListener = listener }

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post { adListener?.onAdFailedToLoad(LoadAdError(3, "No fill: no ads are served here")) }
    }
}
