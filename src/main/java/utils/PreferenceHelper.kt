package utils

import android.content.Context
import android.content.SharedPreferences

/** The app's preferences: the wrong-password count and the two alert switches. */
object PreferenceHelper {
    const val INTRUDER_ALERT = "intruder_alert"
    const val WRONG_PASSWORD_ALERT = "wrong_password_alert"

    private lateinit var preferences: SharedPreferences

    fun open(context: Context) {
        preferences = context.applicationContext.getSharedPreferences("camera_detector", Context.MODE_PRIVATE)
    }

    fun preferences(): SharedPreferences = preferences

    fun saveWrongPasswordCount(count: Int) = preferences.edit().putInt("count_wrong_password", count).apply()
}
