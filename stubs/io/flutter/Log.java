// Stand-in for the Flutter engine (the host program is not available here), so that the project's code runs.
// Flutter's log facade, only what MainActivity calls: i = info, e = error, both passed on to android.util.Log.
package io.flutter;

public class Log
{
    public static void i(String tag, String message)
    {
        android.util.Log.i(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable)
    {
        android.util.Log.e(tag, message, throwable);
    }
}
