// Stand-in for Flutter's FlutterActivity (Flutter's embedding isn't served; Flutter is the host that
// draws the app's screens): makes an engine on create and hands it to configureFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets no content view, unlike Flutter's, which shows a FlutterView.
        configureFlutterEngine(FlutterEngine(this))
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
