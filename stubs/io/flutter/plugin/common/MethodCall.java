// Stand-in for the Flutter engine's io.flutter.plugin.common.MethodCall (not served on Maven
// Central): a method name and its arguments, passed as they are (no codec).
package io.flutter.plugin.common;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }
}
