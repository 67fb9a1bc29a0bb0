package initializers

import android.app.Activity
import databinding.AiDetectorBinding
import databinding.AlarmBinding

/** The activities' lazy binding: code 1 the alarm screen, code 2 the AI detector. */
class ViewBindingFactory(private val activity: Activity, private val code: Int) : () -> Any {
    override fun invoke(): Any = when (code) {
        1 -> AlarmBinding.inflate(activity.layoutInflater)
        2 -> AiDetectorBinding.inflate(activity.layoutInflater)
        else -> throw IllegalArgumentException("no binding for code $code")
    }
}
