// Stand-in for the Flutter engine (the host program is not available here), so that the project's code runs.
// Only what MainActivity calls: getDartExecutor(), the executor whose getBinaryMessenger() gives the BinaryMessenger.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine
{
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor()
    {
        return dartExecutor;
    }
}
