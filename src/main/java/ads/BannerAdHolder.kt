package ads

import android.view.View
import android.widget.FrameLayout

/** The banner's placeholder and ad view; [loaded] turns true once an ad shows. */
class BannerAdHolder(code: Int, var loaded: Boolean) {
    var container: FrameLayout? = null
    var adView: View? = null
}
