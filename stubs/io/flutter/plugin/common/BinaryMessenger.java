// Stand-in for the Flutter engine's io.flutter.plugin.common.BinaryMessenger (not served on Maven
// Central). No codec and no Dart VM: channels are routed in process by name, and the Dart side is
// played by whoever calls call/listen/cancel.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Keeps handler as the method handler of channel; null removes it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Keeps handler as the stream handler of channel; null removes it. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /**
     * Dart side: calls method on channel. The reply reaches result from whatever thread the
     * handler answers on; a channel with no handler answers notImplemented.
     */
    void call(String channel, String method, Object arguments, MethodChannel.Result result);

    /**
     * Dart side: listens to the event channel; its events reach sink until cancel or the next
     * listen on the same channel. Returns false when the channel has no stream handler.
     */
    boolean listen(String channel, Object arguments, EventChannel.EventSink sink);

    /** Dart side: stops listening to the event channel. Returns false when nothing listened. */
    boolean cancel(String channel, Object arguments);
}
