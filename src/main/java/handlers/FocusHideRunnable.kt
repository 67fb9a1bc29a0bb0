package handlers

/** The placeholder that FocusCircleView holds until it posts its first DeferredAction: never posted. */
class FocusHideRunnable(code: Int) : Runnable {
    override fun run() = Unit
}
