// Stand-in for the Flutter engine (the host program is not available here), so that the project's code runs.
// It carries method calls between the Android side and the Dart side without encoding them:
// the handlers set through MethodChannel.setMethodCallHandler receive what send(...) delivers, and
// MethodChannel.invokeMethod(...) goes to the Listener set here (the Dart side, e.g. a test).
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger
{
    /**
     * Receives the calls the Android side makes with MethodChannel.invokeMethod.
     */
    public interface Listener
    {
        void onMethodCall(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    private Listener listener;

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * A call from the Dart side: goes to the handler set on the channel, or, as with the real engine when
     * no handler is set, answers notImplemented().
     */
    public void send(String channel, MethodCall call, MethodChannel.Result result)
    {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null)
        {
            result.notImplemented();
        }
        else
        {
            handler.onMethodCall(call, result);
        }
    }

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler)
    {
        if (handler == null)
        {
            handlers.remove(channel);
        }
        else
        {
            handlers.put(channel, handler);
        }
    }

    void invokeMethod(String channel, MethodCall call)
    {
        if (listener != null)
        {
            listener.onMethodCall(channel, call);
        }
    }
}
