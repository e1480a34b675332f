// Stand-in for the Flutter engine's io.flutter.embedding.engine.FlutterEngine (not served on Maven
// Central): holds the Dart executor, whose messenger routes the channels in process.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
