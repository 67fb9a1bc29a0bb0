package actions

import com.camera.hidden.detector.ai_detector.FocusCircleView
import io.flutter.plugin.common.MethodChannel

/** Code 2: tells the Flutter side that the detector was left. Code 3: hides the focus circle. */
class DeferredAction(private val target: Any, private val code: Int) : Runnable {
    override fun run() {
        when (code) {
            2 -> (target as MethodChannel).invokeMethod("backPress", null)
            3 -> (target as FocusCircleView).run {
                focusCircle = null
                invalidate()
            }
        }
    }
}
