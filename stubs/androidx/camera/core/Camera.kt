// Stand-in for CameraX's core classes (the camera library isn't served, and the camera is a device):
// only the members that the app calls. Its camera sees the image file named by the system property
// camera.image (a plain grey frame without one) and hands that frame to the bound use cases on a
// main-thread tick while their lifecycle is started.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.Executor

class Camera internal constructor(private val useCases: List<UseCase>) {
    val cameraInfo = CameraInfo()
    val cameraControl = CameraControl(cameraInfo)
    internal val frame: Bitmap = System.getProperty("camera.image")?.let { BitmapFactory.decodeFile(it) }
        ?: Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
    private val handler = Handler(Looper.getMainLooper())
    private var open = false

    internal fun open(owner: LifecycleOwner) {
        useCases.forEach { it.camera = this }
        open = true
        handler.post(object : Runnable {
            override fun run() {
                val state = owner.lifecycle.currentState
                if (!open || state == Lifecycle.State.DESTROYED) return
                if (state.isAtLeast(Lifecycle.State.STARTED)) useCases.forEach { it.onFrame(frame) }
                handler.postDelayed(this, 100)
            }
        })
    }

    internal fun close() {
        open = false
        useCases.forEach { it.camera = null }
    }
}

class CameraInfo internal constructor() {
    internal val torch = MutableLiveData(TorchState.OFF)
    val torchState: LiveData<Int> get() = torch
}

class CameraControl internal constructor(private val info: CameraInfo) {
    /**
     * The torch state changes at once and the returned future is already complete, whereas CameraX
     * updates both only after the camera has applied the request.
     */
    fun enableTorch(torch: Boolean): ListenableFuture<Void?> {
        info.torch.value = if (torch) TorchState.ON else TorchState.OFF
        return done(null)
    }
}

object TorchState {
    const val OFF = 0
    const val ON = 1
}

class CameraSelector private constructor() {
    companion object {
        /**
         * Front and back give the same image here, since bindToLifecycle ignores the selector;
         * CameraX opens the lens that each one names.
         */
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector()
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

internal fun <T> done(value: T): ListenableFuture<T> = CallbackToFutureAdapter.getFuture { it.set(value); "done" }

abstract class UseCase {
    internal var camera: Camera? = null
    internal open fun onFrame(frame: Bitmap) {}
}

class Preview private constructor() : UseCase() {
    class Builder { fun build() = Preview() }
    fun interface SurfaceProvider { fun show(frame: Bitmap) }

    private var surfaceProvider: SurfaceProvider? = null
    fun setSurfaceProvider(provider: SurfaceProvider?) { surfaceProvider = provider }
    override fun onFrame(frame: Bitmap) { surfaceProvider?.show(frame) }
}

class ImageProxy internal constructor(private val bitmap: Bitmap, private val onClose: () -> Unit) {
    fun toBitmap() = bitmap
    fun close() = onClose()
}

class ImageAnalysis private constructor() : UseCase() {
    class Builder { fun build() = ImageAnalysis() }
    fun interface Analyzer { fun analyze(image: ImageProxy) }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    @Volatile private var busy = false

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    // Keeps only the latest: a frame that comes while the analyzer holds one is dropped.
    override fun onFrame(frame: Bitmap) {
        val analyzer = analyzer ?: return
        if (busy) return
        busy = true
        executor!!.execute { analyzer.analyze(ImageProxy(frame) { busy = false }) }
    }
}

class ImageCaptureException(message: String) : Exception(message)

class ImageCapture private constructor() : UseCase() {
    class Builder { fun build() = ImageCapture() }
    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) { fun build() = OutputFileOptions(file) }
    }
    class OutputFileResults internal constructor(val savedUri: Uri?)
    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    /**
     * Saves the one fixed frame as a JPEG at quality 95 instead of taking a fresh capture as
     * CameraX does.
     */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val frame = camera?.frame
        executor.execute {
            if (frame == null) {
                callback.onError(ImageCaptureException("ImageCapture is not bound to a camera"))
            } else {
                options.file.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 95, it) }
                callback.onImageSaved(OutputFileResults(Uri.fromFile(options.file)))
            }
        }
    }
}
