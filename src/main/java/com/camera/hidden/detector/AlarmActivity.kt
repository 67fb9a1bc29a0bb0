/*
 * Shows the full-screen alarm page. onCreate forces the window to full brightness, picks a title
 * by asking ActivityManager which of four alert services is running, and wires the off button.
 * onDestroy hands brightness back to the system, so the two window-attribute writes must stay
 * paired.
 */
package com.camera.hidden.detector

import actions.AlarmClickListener
import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import com.camera.hidden.detector.service.AntiTouchService
import com.camera.hidden.detector.service.ChargingRemovalService
import com.camera.hidden.detector.service.FullBatteryService
import com.camera.hidden.detector.service.PocketAlarmService
import databinding.AlarmBinding
import initializers.ViewBindingFactory

class AlarmActivity : ComponentActivity() {
    companion object {
        const val DEFAULT_CODE = 0
    }

    private val bindingLazy = lazy(ViewBindingFactory(this, 1)) // Khởi tạo trì hoãn

    /**
     * The first read creates the binding through bindingLazy, and later reads reuse it. The cast
     * throws ClassCastException if the factory yields another binding type.
     */
    val binding get() = bindingLazy.value as AlarmBinding

    /**
     * Scans every entry ActivityManager reports, with Int.MAX_VALUE as the cap, and matches on the
     * fully qualified class name. On Android 8 and later that list holds only this app's own
     * services, which is all the checks below need.
     */
    fun isServiceRunning(serviceName: String): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceName == service.service.className) {
                return true
            }
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        actionBar?.hide()

        // Set độ sáng màn hình lên tối đa (100%)
        val layoutParams = window.attributes
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
        window.attributes = layoutParams

        // The checks are not exclusive: each match overwrites the title, so the last running
        // service wins. For example, with battery and pocket services both running, the title
        // becomes "Pocket Alarm". If none runs, the layout's own title stays.
        if (isServiceRunning(FullBatteryService::class.java.name)) {
            binding.title.text = "Full Battery Alert"
        }
        if (isServiceRunning(ChargingRemovalService::class.java.name)) {
            binding.title.text = "Charging Removal Alert"
        }
        if (isServiceRunning(AntiTouchService::class.java.name)) {
            binding.title.text = "Don't touch my phone"
        }
        if (isServiceRunning(PocketAlarmService::class.java.name)) {
            binding.title.text = "Pocket Alarm"
        }
        binding.userBtnOff.setOnClickListener(
            AlarmClickListener(
                this,
                3
            )
        )

    }

    override fun onDestroy() {
        super.onDestroy()
        val layoutParams = window.attributes
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = layoutParams
    }
}
