package receivers

import alarm.AlarmController
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Environment
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.core.content.ContextCompat
import com.camera.hidden.detector.AlarmActivity
import com.camera.hidden.detector.CameraService
import java.io.File

/**
 * Code 2 (CameraService, the intruder broadcast): takes a front-camera photo into the app's
 * pictures. Code 4 (battery broadcasts): rings when the battery says it is unplugged. Code 5
 * (battery broadcasts): rings when the level reaches the scale.
 */
class BatteryReceiver(private val context: Context, private val code: Int) : BroadcastReceiver() {
    override fun onReceive(receiverContext: Context, intent: Intent) {
        when (code) {
            2 -> takePhoto(context as CameraService)
            4 -> if (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == 0) ring()
            5 -> if (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) >= intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)) ring()
        }
    }

    /** Starts the alarm and opens AlarmActivity, once while no alarm rings. */
    private fun ring() {
        if (AlarmController.activeAlarm == null) {
            AlarmController.start(context.applicationContext)
            context.startActivity(Intent(context, AlarmActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private fun takePhoto(service: CameraService) {
        val provider = service.cameraProvider ?: return
        val capture = ImageCapture.Builder().build()
        provider.unbindAll()
        provider.bindToLifecycle(service, CameraSelector.DEFAULT_FRONT_CAMERA, capture)
        val file = File(service.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "intruder_${System.currentTimeMillis()}.jpg")
        capture.takePicture(
            ImageCapture.OutputFileOptions.Builder(file).build(),
            ContextCompat.getMainExecutor(service),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    Log.d("BatteryReceiver", "intruder photo: ${outputFileResults.savedUri}")
                }

                override fun onError(exception: ImageCaptureException) {
                    Log.e("BatteryReceiver", "intruder photo failed", exception)
                }
            })
    }
}
