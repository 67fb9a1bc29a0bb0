package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.view.PreviewView
import com.camera.hidden.detector.R
import com.camera.hidden.detector.ai_detector.FocusCircleView
import com.camera.hidden.detector.ai_detector.OverlayView

class AiDetectorBinding(val root: View) {
    val previewView: PreviewView = root.findViewById(R.id.preview_view)!!
    val boxOverlay: OverlayView = root.findViewById(R.id.box_overlay)!!
    val focusCircle: FocusCircleView = root.findViewById(R.id.focus_circle)!!
    val btnBack: Button = root.findViewById(R.id.btn_back)!!
    val title: TextView = root.findViewById(R.id.title)!!
    val icon: ImageView = root.findViewById(R.id.icon)!!
    val timer: Chronometer = root.findViewById(R.id.timer)!!
    val responseText: TextView = root.findViewById(R.id.response_text)!!
    val percentText: TextView = root.findViewById(R.id.percent_text)!!
    val stopDetect: ImageButton = root.findViewById(R.id.stop_detect)!!
    val adsBannerPlaceHolder: FrameLayout = root.findViewById(R.id.ads_banner_place_holder)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = AiDetectorBinding(inflater.inflate(R.layout.ai_detector, null))
    }
}
