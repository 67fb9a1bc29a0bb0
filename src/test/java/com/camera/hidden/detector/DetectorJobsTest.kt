/*
 * Drives AiDetectorActivity under Robolectric as the Flutter side would, through Device and the
 * stub camera. Each test asks Device to call openAiDetector, and open then waits for a first
 * analysed frame, so every assertion reads a screen that already shows a result. A frame reaches
 * the camera as a temporary PNG named by the camera.image property. noImage clears that property
 * after each test, so later tests get the stub's grey frame. The last test checks
 * ModelFileHelper.toBoxes without an activity.
 */
package com.camera.hidden.detector

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import androidx.camera.core.TorchState
import com.camera.hidden.detector.ai_detector.AiDetectorActivity
import model.DetectionBox
import model.ModelFileHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.FloatBuffer
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class DetectorJobsTest {
    private val device = Device()

    @After
    fun noImage() {
        System.clearProperty("camera.image")
    }

    /** Opens the detector as the Flutter side does, the camera seeing [frame], and waits for its first analysed frame. */
    private fun open(frame: Bitmap? = null, loadAd: Boolean = true): AiDetectorActivity {
        // The property must be set before the call, since the stub camera decodes it when
        // bindToLifecycle creates the Camera.
        if (frame != null) {
            val file = File.createTempFile("frame", ".png")
            file.outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
            System.setProperty("camera.image", file.path)
        }
        device.call("openAiDetector", mapOf("title_ai_detector" to "AI Detector", "notice_AI" to "Move slowly",
            "detected_AI" to "Detected", "is_load_ad" to loadAd))
        val detector = device.activity<AiDetectorActivity>()
        // Up to 1000 passes. Each pass advances the main looper 100 ms, which is one stub camera
        // tick, then sleeps 10 ms so the analysis executor can finish. A percent sign at the end
        // of percentText marks the first result.
        repeat(1000) {
            if (detector.binding.percentText.text.endsWith("%")) return detector
            device.run(100)
            Thread.sleep(10)
        }
        throw AssertionError("no frame was analysed")
    }

    /**
     * A 640 by 480 black frame, with an optional white disc of radius 12 centred at the spot.
     */
    private fun frame(spotX: Float? = null, spotY: Float = 0f) = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.BLACK)
        if (spotX != null) Canvas(this).drawCircle(spotX, spotY, 12f, Paint().apply { color = Color.WHITE })
    }

    @Test
    fun aBrightSpotGivesABoxOverItAndADarkFrameNone() {
        val detector = open(frame(440f, 100f))
        assertEquals("AI Detector", detector.binding.title.text.toString())
        assertEquals("*Move slowly", detector.binding.responseText.text.toString())
        val box = detector.binding.boxOverlay.detections.single()
        // Box edges are fractions of the frame: the spot at 440,100 is 0.6875 across and about
        // 0.208 down, and it must fall inside the box.
        assertTrue(box.left <= 440 / 640f && 440 / 640f <= box.right && box.top <= 100 / 480f && 100 / 480f <= box.bottom)
        assertTrue(box.score > 0.8f)
        assertEquals("Detected ${(box.score * 100).roundToInt()}%", detector.binding.percentText.text.toString())

        // A second open, with a new all-black file; the new activity must show no box, clear the
        // overlay and read 0%.
        val dark = open(frame())
        assertTrue(dark.binding.boxOverlay.detections.isEmpty() && dark.binding.boxOverlay.clearMode)
        assertEquals("Detected 0%", dark.binding.percentText.text.toString())
    }

    @Test
    fun theStopButtonTogglesTheTorchAndResumeTurnsItOff() {
        val detector = open()
        val button = detector.binding.stopDetect
        val torch = detector.camera!!.cameraInfo.torchState
        button.performClick()
        assertEquals(TorchState.ON, torch.value)
        assertEquals(R.drawable.record_off, shadowOf(button.drawable).createdFromResId)
        button.performClick()
        assertEquals(TorchState.OFF, torch.value)
        assertEquals(R.drawable.record_on, shadowOf(button.drawable).createdFromResId)

        // A third click turns the torch on; pausing and resuming must bring it back to off, with
        // the record_on icon.
        button.performClick()
        device.activities.last().pause().resume()
        assertEquals(TorchState.OFF, torch.value)
        assertEquals(R.drawable.record_on, shadowOf(button.drawable).createdFromResId)
    }

    @Test
    fun backButtonAndSystemBackTellTheFlutterSideAndClose() {
        val sent = MainActivity.flutterEngine!!.dartExecutor.sentToFlutter
        val detector = open()
        detector.binding.btnBack.performClick()
        device.run()
        assertEquals("method_channel" to "backPress", sent.single().let { it.first to it.second.method })
        assertTrue(detector.isFinishing)
        // After a full teardown and the end of the executor, ortSession is expected to be closed,
        // so reading it throws.
        device.activities.last().pause().stop().destroy()
        detector.cameraExecutor.awaitTermination(5, TimeUnit.SECONDS)
        assertThrows(IllegalStateException::class.java) { detector.ortSession.inputNames }

        val again = open()
        again.onBackPressedDispatcher.onBackPressed()
        device.run()
        assertEquals(2, sent.size)
        assertTrue(again.isFinishing)
    }

    @Test
    fun theBannerPlaceholderHidesWhenTheAdFailsOrAdsAreOff() {
        // Both calls leave the placeholder gone: with ads on because the stub AdView reports every
        // load as failed, and with ads off outright.
        device.call("openAiDetector", mapOf("is_load_ad" to true))
        assertEquals(View.GONE, device.activity<AiDetectorActivity>().binding.adsBannerPlaceHolder.visibility)

        device.call("openAiDetector", mapOf("is_load_ad" to false))
        assertEquals(View.GONE, device.activity<AiDetectorActivity>().binding.adsBannerPlaceHolder.visibility)
    }

    @Test
    fun aTapOnThePreviewShowsTheFocusCircleForTwoSeconds() {
        val binding = open().binding
        binding.previewView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100f, 200f, 0))
        val circle = binding.focusCircle.focusCircle
        assertEquals(100f, circle!!.centerX())
        assertEquals(200f, circle.centerY())
        binding.focusCircle.draw(Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)))
        // After 1000 ms the circle must remain, and after 2500 ms in all it must be gone, which
        // brackets a two-second timeout.
        device.run(1000)
        assertNotNull(binding.focusCircle.focusCircle)
        device.run(1500)
        assertNull(binding.focusCircle.focusCircle)
    }

    @Test
    fun modelOutputCellsAboveTheThresholdBecomeBoxesRelativeToTheFrame() {
        val scores = FloatBuffer.allocate(64)
        // The 64 cells form an 8 by 8 grid read row by row. Cell 13 is row 1, column 5, so its box
        // spans 5/8 to 6/8 across and 1/8 to 2/8 down, and cell 63 is the bottom-right corner.
        // Cell 20 holds exactly THRESHOLD and must give no box, so the bound is strict.
        scores.put(13, 0.9f).put(20, ModelFileHelper.THRESHOLD).put(63, 0.61f)
        assertEquals(
            listOf(DetectionBox(5 / 8f, 1 / 8f, 6 / 8f, 2 / 8f, 0.9f), DetectionBox(7 / 8f, 7 / 8f, 1f, 1f, 0.61f)),
            ModelFileHelper(24).toBoxes(scores)
        )
    }
}
