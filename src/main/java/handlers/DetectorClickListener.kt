package handlers

import androidx.camera.core.TorchState
import android.view.View
import com.camera.hidden.detector.R
import com.camera.hidden.detector.ai_detector.AiDetectorActivity

/** The stop button: the torch on (its light shows lens glints) or off, with record_off / record_on. */
class DetectorClickListener(private val activity: AiDetectorActivity, code: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        val camera = activity.camera ?: return
        val torch = camera.cameraInfo.torchState.value != TorchState.ON
        camera.cameraControl.enableTorch(torch)
        activity.binding.stopDetect.setImageResource(if (torch) R.drawable.record_off else R.drawable.record_on)
    }
}
