package actions

import alarm.AlarmController
import android.app.Activity
import android.content.Intent
import android.view.View
import com.camera.hidden.detector.service.AntiTouchService
import com.camera.hidden.detector.service.ChargingRemovalService
import com.camera.hidden.detector.service.FullBatteryService
import com.camera.hidden.detector.service.PocketAlarmService

/** The alarm screen's off button: silences the alarm, stops the alert services, closes the screen. */
class AlarmClickListener(private val activity: Activity, code: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        AlarmController.stop()
        for (service in listOf(AntiTouchService::class.java, PocketAlarmService::class.java,
                ChargingRemovalService::class.java, FullBatteryService::class.java)) {
            activity.stopService(Intent(activity, service))
        }
        activity.finish()
    }
}
