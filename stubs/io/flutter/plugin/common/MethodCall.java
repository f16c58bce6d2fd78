// Stand-in for the Flutter engine (the host program is not available here), so that the project's code runs.
// A method name and its arguments, as the real MethodCall holds them.
package io.flutter.plugin.common;

public final class MethodCall
{
    public final String method;

    public final Object arguments;

    public MethodCall(String method, Object arguments)
    {
        this.method = method;
        this.arguments = arguments;
    }
}
