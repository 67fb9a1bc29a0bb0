package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.camera.hidden.detector.R

class AlarmBinding(val root: View) {
    val title: TextView = root.findViewById(R.id.title)!!
    val userBtnOff: Button = root.findViewById(R.id.user_btn_off)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = AlarmBinding(inflater.inflate(R.layout.alarm, null))
    }
}
