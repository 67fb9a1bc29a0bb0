package runnables

import ai.onnxruntime.OnnxTensor
import android.graphics.RectF
import android.view.MotionEvent
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import com.camera.hidden.detector.ai_detector.AiDetectorActivity
import model.DetectionBox
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt

/**
 * The detector's main-thread loop: binds the camera once the provider has arrived, then shows the
 * newest detections that the analyzer (on the activity's camera executor) found.
 */
class AiUpdateRunnable(private val activity: AiDetectorActivity, code: Int) : Runnable, ImageAnalysis.Analyzer {
    /** What the analyzer found in the newest frame that is not shown yet. */
    private val newest = AtomicReference<List<DetectionBox>?>()

    override fun run() {
        if (activity.isDestroyed) return
        val provider = activity.cameraProvider
        if (activity.camera == null && provider != null) bind(provider)
        newest.getAndSet(null)?.let { show(it) }
        activity.mainHandler.postDelayed(this, 100)
    }

    private fun bind(provider: ProcessCameraProvider) {
        val binding = activity.binding
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(binding.previewView.surfaceProvider)
        val analysis = ImageAnalysis.Builder().build()
        analysis.setAnalyzer(activity.cameraExecutor, this)
        provider.unbindAll()
        activity.camera = provider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
        // A tap on the preview puts the focus circle there.
        binding.previewView.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                binding.focusCircle.focusCircle = RectF(event.x - 60, event.y - 60, event.x + 60, event.y + 60)
                binding.focusCircle.invalidate()
                view.performClick()
            }
            true
        }
    }

    private fun show(boxes: List<DetectionBox>) {
        val overlay = activity.binding.boxOverlay
        overlay.detections = boxes
        overlay.clearMode = boxes.isEmpty()
        overlay.invalidate()
        val best = boxes.maxOfOrNull { it.score } ?: 0f
        activity.binding.percentText.text = "${activity.intent.getStringExtra("detected_AI").orEmpty()} ${(best * 100).roundToInt()}%"
    }

    override fun analyze(image: ImageProxy) {
        val frame = image.toBitmap()
        val helper = activity.helper
        val session = activity.ortSession
        try {
            helper.toTensor(activity.ortEnvironment, frame).use { input ->
                session.run(mapOf(session.inputNames.first() to input)).use { output ->
                    newest.set(helper.toBoxes((output[0] as OnnxTensor).floatBuffer))
                }
            }
        } finally {
            image.close()
        }
    }
}
