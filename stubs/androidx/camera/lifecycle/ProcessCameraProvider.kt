// Stand-in for CameraX's ProcessCameraProvider (camera library not served): binds use cases to a
// lifecycle on the stand-in camera of androidx.camera.core.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.camera.core.done
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val cameras = ArrayList<Camera>()

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        val camera = Camera(useCases.toList())
        cameras += camera
        camera.open(owner)
        return camera
    }

    fun unbindAll() {
        cameras.forEach { it.close() }
        cameras.clear()
    }

    companion object {
        /**
         * Each call gives a new provider, whereas CameraX's getInstance gives one shared provider
         * per process.
         */
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = done(ProcessCameraProvider())
    }
}
