package model

/** One detection: its edges relative to the frame (0..1) and the model's score. */
data class DetectionBox(val left: Float, val top: Float, val right: Float, val bottom: Float, val score: Float)
