package callbacks

import android.content.Context
import com.camera.hidden.detector.DeviceAdmin
import com.google.android.gms.internal.measurement.h2_2
import kotlinx.coroutines.CoroutineScope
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
        h2_2.open(context)
        val preferences = h2_2.q()
        admin.isIntruderAlertActive = preferences.getBoolean(h2_2.INTRUDER_ALERT, admin.isIntruderAlertActive)
        admin.isWrongPasswordActive = preferences.getBoolean(h2_2.WRONG_PASSWORD_ALERT, admin.isWrongPasswordActive)
    }
}
