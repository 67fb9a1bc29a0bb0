// Stand-in for Flutter's DartExecutor (embedding not served): the messenger between the Flutter side
// and Android. A call that the Flutter side sends on a channel goes to that channel's handler; what
// the Android side invokes towards the Flutter side is kept in sentToFlutter for a caller to read.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    val binaryMessenger: BinaryMessenger get() = this
    val sentToFlutter = ArrayList<Pair<String, MethodCall>>()
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    override fun send(channel: String, call: MethodCall) {
        sentToFlutter += channel to call
    }

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** The Flutter side's call on [channel]. */
    fun callFromFlutter(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
