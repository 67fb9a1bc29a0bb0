// Stand-in for Flutter's FlutterEngine (embedding not served): holds the Dart side's messenger.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(context: Context) {
    /**
     * No Dart code runs and the context is unused, unlike Flutter's engine.
     */
    val dartExecutor = DartExecutor()
}
