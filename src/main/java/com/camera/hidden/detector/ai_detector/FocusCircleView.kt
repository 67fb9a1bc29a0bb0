/*
 * Draws a tap-to-focus indicator. While focusCircle is set, onDraw strokes two white concentric
 * circles around its centre and reschedules a hide action on the main-thread handler.
 */
package com.camera.hidden.detector.ai_detector

import actions.DeferredAction
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import handlers.FocusHideRunnable

class FocusCircleView(context: Context, attributeSet: AttributeSet) :
    View(context, attributeSet) {
    private val paint = Paint()
    var focusCircle: RectF? = null
    private val handler = Handler(Looper.getMainLooper())
    private var hideRunnable: Runnable = FocusHideRunnable(0)

    companion object {
        const val DEFAULT_CODE = 0
    }

    init {
        paint.color = Color.WHITE
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 5f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        focusCircle?.let { circle ->
            val radius = circle.width() / 1.2f
            canvas.drawCircle(circle.centerX(), circle.centerY(), radius, paint)
            canvas.drawCircle(
                circle.centerX(),
                circle.centerY(),
                radius / 2,
                paint
            )

        // Hủy bỏ Runnable trước đó nếu có
        handler.removeCallbacks(hideRunnable)

        // Tạo Runnable mới, chạy sau 2 giây
        hideRunnable = DeferredAction(this, 3)
        // Because every draw reschedules, the action fires 2 s after the last draw that had a
        // circle set, not after the first.
        handler.postDelayed(hideRunnable, 2000)
        }
    }
}
