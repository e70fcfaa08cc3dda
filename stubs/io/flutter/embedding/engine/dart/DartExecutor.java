// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor, the engine's messenger. It also
// plays the Dart side: invokeMethod and listen reach the handler that a plugin set on a channel name
// and give back what it answered, without a codec.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DartExecutor implements BinaryMessenger {
  private final Map<String, Object> handlers = new HashMap<>();

  @Override
  public void setMessageHandler(String channel, Object handler) {
    if (handler == null) handlers.remove(channel);
    else handlers.put(channel, handler);
  }

  /** Dart's invokeMethod: the plugin's answer, or "none" when it gives none. */
  public Reply invokeMethod(String channel, String method, Object arguments) {
    Reply reply = new Reply();
    ((MethodChannel.MethodCallHandler) handlerOf(channel)).onMethodCall(new MethodCall(method, arguments), reply);
    return reply;
  }

  /** Dart's receiveBroadcastStream().listen: the events sent while the plugin handles the listen. */
  public Events listen(String channel, Object arguments) {
    Events events = new Events();
    ((EventChannel.StreamHandler) handlerOf(channel)).onListen(arguments, events);
    return events;
  }

  private Object handlerOf(String channel) {
    Object handler = handlers.get(channel);
    // In Flutter a message to a channel with no handler gets an empty reply and Dart raises
    // MissingPluginException; here invokeMethod or listen throws at once.
    if (handler == null) throw new IllegalStateException("MissingPluginException: no handler on " + channel);
    return handler;
  }

  public static final class Reply implements MethodChannel.Result {
    public String status = "none";
    public Object value;

    @Override
    public void success(Object result) {
      status = "success";
      value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      status = "error";
      value = errorCode + ": " + errorMessage;
    }

    @Override
    public void notImplemented() {
      status = "notImplemented";
    }

    @Override
    public String toString() {
      return value == null ? status : status + " " + value;
    }
  }

  public static final class Events implements EventChannel.EventSink {
    public final List<Object> events = new ArrayList<>();
    public boolean ended;

    @Override
    public void success(Object event) {
      events.add(event);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      events.add("error " + errorCode + ": " + errorMessage);
    }

    @Override
    public void endOfStream() {
      ended = true;
    }
  }
}
