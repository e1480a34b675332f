// Stand-in for the Flutter engine's io.flutter.embedding.engine.dart.DartExecutor (not served on
// Maven Central): the engine's messenger, routing calls and event streams in process by channel
// name to the handlers registered there.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers =
            new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers =
            new ConcurrentHashMap<>();
    private final Map<String, ActiveSink> activeSinks = new ConcurrentHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
            activeSinks.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    @Override
    public void call(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            // As the engine does: an uncaught handler failure becomes an error reply.
            Log.e(TAG, "Failed to handle method call " + channel + "#" + method, e);
            result.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
    }

    @Override
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        // A new listen ends the previous one first, as the engine does.
        ActiveSink previous = activeSinks.remove(channel);
        if (previous != null) {
            previous.ended = true;
            handler.onCancel(null);
        }
        ActiveSink active = new ActiveSink(sink);
        activeSinks.put(channel, active);
        // A RuntimeException from onListen propagates to the caller here and the sink stays
        // registered; the engine catches it, clears the active sink and replies with an error.
        handler.onListen(arguments, active);
        return true;
    }

    @Override
    public boolean cancel(String channel, Object arguments) {
        ActiveSink active = activeSinks.remove(channel);
        // With no active stream this just returns false; the engine instead replies to the Dart
        // side with the error "No active stream to cancel".
        if (active == null) {
            return false;
        }
        active.ended = true;
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
        return true;
    }

    /** Passes events on to the listener's sink until its stream is cancelled. */
    private static final class ActiveSink implements EventChannel.EventSink {
        private final EventChannel.EventSink target;
        volatile boolean ended;

        ActiveSink(EventChannel.EventSink target) {
            this.target = target;
        }

        @Override
        public void success(Object event) {
            if (!ended) {
                target.success(event);
            }
        }
    }
}
