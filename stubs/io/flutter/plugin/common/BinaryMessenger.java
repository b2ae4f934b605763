// Stand-in for Flutter's Android embedding, which no registry here serves. Per channel name it joins
// the handler that the Android side set to the one that plays the Dart app, and carries calls both
// ways at once. With no handler on the other side a call is answered notImplemented, as Flutter does.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> androidHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

    /** Whoever plays the Dart app answers here the Android side's calls on the channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** A call from the Dart side to the handler that the Android side set on the channel. */
    public void invokeFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        deliver(androidHandlers.get(channel), method, arguments, result);
    }

    void setAndroidHandler(String channel, MethodChannel.MethodCallHandler handler) {
        androidHandlers.put(channel, handler);
    }

    void invokeOnDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        deliver(dartHandlers.get(channel), method, arguments, result);
    }

    private static void deliver(MethodChannel.MethodCallHandler handler, String method, Object arguments,
                                MethodChannel.Result result) {
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }
}
