// Stand-in for Flutter's engine and its Dart executor: no Dart runs here, the executor only hands
// out the messenger that the Dart side's calls come through.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Built without a Context, which Flutter's engine requires.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
