// Stand-in for Flutter's Android embedding, the host this app plugs into: no registry here serves it.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/** Keeps each channel's handler by name; send is the Dart side's way in. */
public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
  }

  /** Delivers a call from the Dart side to the named channel; result answers it. */
  public void send(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) result.notImplemented(); else handler.onMethodCall(call, result);
  }
}
