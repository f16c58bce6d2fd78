// Stand-in for the Flutter engine (the host program is not available here), so that the project's code runs.
// A named channel on a BinaryMessenger: the handler gets the calls the Dart side sends, invokeMethod
// hands a call to the Dart side.
package io.flutter.plugin.common;

public class MethodChannel
{
    public interface Result
    {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler
    {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;

    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name)
    {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler)
    {
        messenger.setMethodCallHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments)
    {
        messenger.invokeMethod(name, new MethodCall(method, arguments));
    }
}
