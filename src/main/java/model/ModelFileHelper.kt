package model

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import android.graphics.Bitmap
import android.graphics.Color
import java.nio.FloatBuffer

/**
 * Between camera frames and assets/best.onnx: the model takes the frame as RGB planes of
 * INPUT_SIZE x INPUT_SIZE in 0..1, and scores each cell of a GRID x GRID grid over the frame.
 */
class ModelFileHelper(code: Int) {
    fun toTensor(environment: OrtEnvironment, frame: Bitmap): OnnxTensor {
        val scaled = Bitmap.createScaledBitmap(frame, INPUT_SIZE, INPUT_SIZE, true)
        val pixels = IntArray(INPUT_SIZE * INPUT_SIZE)
        scaled.getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE)
        val plane = pixels.size
        val data = FloatBuffer.allocate(3 * plane)
        for (i in pixels.indices) {
            data.put(i, Color.red(pixels[i]) / 255f)
            data.put(plane + i, Color.green(pixels[i]) / 255f)
            data.put(2 * plane + i, Color.blue(pixels[i]) / 255f)
        }
        return OnnxTensor.createTensor(environment, data, longArrayOf(1, 3, INPUT_SIZE.toLong(), INPUT_SIZE.toLong()))
    }

    /** A box for each cell of the model's output (row by row) whose score passes THRESHOLD. */
    fun toBoxes(scores: FloatBuffer): List<DetectionBox> {
        val boxes = ArrayList<DetectionBox>()
        for (i in 0 until GRID * GRID) {
            val score = scores.get(i)
            if (score > THRESHOLD) {
                val column = i % GRID
                val row = i / GRID
                boxes += DetectionBox(
                    column / GRID.toFloat(), row / GRID.toFloat(),
                    (column + 1) / GRID.toFloat(), (row + 1) / GRID.toFloat(), score
                )
            }
        }
        return boxes
    }

    companion object {
        const val INPUT_SIZE = 128
        const val GRID = 8
        const val THRESHOLD = 0.6f
    }
}
