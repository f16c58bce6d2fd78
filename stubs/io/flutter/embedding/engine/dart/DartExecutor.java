// Stand-in for the Flutter engine (the host program is not available here), so that the project's code runs.
// Only what MainActivity reaches through FlutterEngine.getDartExecutor(): getBinaryMessenger().
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor
{
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger()
    {
        return binaryMessenger;
    }
}
