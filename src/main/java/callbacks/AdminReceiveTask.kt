package callbacks

import android.content.Context
import com.camera.hidden.detector.DeviceAdmin
import kotlinx.coroutines.CoroutineScope
import utils.PreferenceHelper
import kotlin.coroutines.Continuation

/**
 * Runs in DeviceAdmin.onReceive before dispatch: opens the app's preferences and gives the admin
 * the stored alert switches, so that a broadcast that starts a fresh process still knows them.
 */
class AdminReceiveTask(
    private val admin: DeviceAdmin,
    private val context: Context,
    continuation: Continuation<Unit>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        PreferenceHelper.open(context)
        val preferences = PreferenceHelper.preferences()
        admin.isIntruderAlertActive = preferences.getBoolean(PreferenceHelper.INTRUDER_ALERT, admin.isIntruderAlertActive)
        admin.isWrongPasswordActive = preferences.getBoolean(PreferenceHelper.WRONG_PASSWORD_ALERT, admin.isWrongPasswordActive)
    }
}
