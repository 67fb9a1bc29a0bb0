package callbacks

import ads.BannerAdHolder
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

/** Puts a loaded ad into its placeholder; hides the placeholder when the load fails. */
class BannerAdListener(private val holder: BannerAdHolder) : AdListener() {
    override fun onAdLoaded() {
        holder.loaded = true
        holder.container?.run {
            removeAllViews()
            addView(holder.adView)
        }
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        holder.container?.visibility = View.GONE
    }
}
