/*
 * Draws detection results over whatever sits beneath this view. Each DetectionBox in detections
 * holds fractional edges, which draw scales by the view's current width and height. It then
 * renders the emoji_snake drawable into a bitmap of that pixel size and paints it at the box's
 * top-left corner. When clearMode is true, the whole view is wiped instead and no boxes are drawn.
 * Neither property asks for a redraw when set, so new values appear only on the next draw pass.
 */
package com.camera.hidden.detector.ai_detector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.View
import com.camera.hidden.detector.R
import model.DetectionBox
import utils.DrawableLoader

class OverlayView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {
    private var stickerPaint: Paint
    private var outlinePaint: Paint
    private var textPaint: Paint
    private var clearPaint: Paint

    /**
     * Read only inside draw, so replacing the list has no visible effect until the view is
     * redrawn.
     */
    var detections: List<DetectionBox> = emptyList()
    var clearMode: Boolean = false

    init {
        outlinePaint = Paint()
        stickerPaint = Paint()
        textPaint = Paint()
        outlinePaint.color = Color.BLACK
        outlinePaint.style = Paint.Style.FILL
        outlinePaint.textSize = 50f
        textPaint.color = Color.WHITE
        textPaint.style = Paint.Style.FILL
        textPaint.textSize = 50f
        stickerPaint.strokeWidth = 8f
        stickerPaint.style = Paint.Style.STROKE
        // The nullable context is force-unwrapped here, so a null context throws during
        // construction.
        stickerPaint.color = context!!.getColor(R.color.md_theme_light_scrim)
        clearPaint = Paint()
        clearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // The CLEAR transfer mode makes every pixel under the rectangle fully transparent, erasing
        // anything drawn earlier in this pass.
        if (clearMode) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), clearPaint)
        } else {
            for (detection in detections) {
                // Box coordinates are relative to the view size
                val x = detection.left * width
                val y = detection.top * height
                val right = detection.right * width
                val bottom = detection.bottom * height

                // The drawable is loaded, and a new bitmap and Paint are allocated, once per box
                // on every draw.
                val drawable = DrawableLoader.loadDrawable(context, R.drawable.emoji_snake)
                if (drawable != null) {
                    // Both edges are truncated before subtracting, so a box from 100.7 to 250.2
                    // becomes 250 - 100 = 150 pixels wide. Bitmap.createBitmap needs both sizes
                    // above zero. These locals shadow the view's width and height.
                    val width = right.toInt() - x.toInt()
                    val height = bottom.toInt() - y.toInt()
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

                    val drawableCanvas = Canvas(bitmap)
                    // Stretches the drawable over the whole bitmap, whatever the drawable's own
                    // aspect ratio.
                    drawable.setBounds(0, 0, bitmap.width, bitmap.height)
                    drawable.draw(drawableCanvas)

                    val paint = Paint().apply {
                        isAntiAlias = true
                        isFilterBitmap = true
                    }

                    canvas.drawBitmap(bitmap, x, y, paint)
                }

            }
        }
    }
}
