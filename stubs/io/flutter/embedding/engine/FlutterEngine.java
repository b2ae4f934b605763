// Stand-in for Flutter's Android embedding, which no registry here serves. The engine only holds
// the DartExecutor whose messenger joins the Android side to whoever plays the Dart app.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
