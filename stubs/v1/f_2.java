// Stand-in for the Flutter engine (the host program is not available here), so that the project's code runs.
// The obfuscated log facade MainActivity imports (class v1.f, named f_2 by the decompiler): i = info, h = error.
package v1;

import android.util.Log;

public class f_2
{
    public static void i(String tag, String message)
    {
        Log.i(tag, message);
    }

    public static void h(String tag, String message, Throwable throwable)
    {
        Log.e(tag, message, throwable);
    }
}
