package utils

import android.app.ActivityManager
import android.content.Context
import com.camera.hidden.detector.CameraService

object AppStateChecker {
    /** True while CameraService is running. */
    fun check(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == CameraService::class.java.name }
    }
}
