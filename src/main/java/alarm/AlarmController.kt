package alarm

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager

/** The one alarm of the app: the device's default alarm sound, looping until [stop]. */
object AlarmController {
    /** The ringing alarm, null while silent. */
    var activeAlarm: MediaPlayer? = null
        private set

    var intruderAlertEnabled = false

    var wrongPasswordAlertEnabled = false

    fun start(context: Context) {
        val player = MediaPlayer()
        player.setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        )
        player.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        player.isLooping = true
        player.prepare()
        player.start()
        activeAlarm = player
    }

    fun stop() {
        activeAlarm?.run {
            stop()
            release()
        }
        activeAlarm = null
    }
}
