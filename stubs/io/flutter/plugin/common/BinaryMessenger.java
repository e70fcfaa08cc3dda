// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (the Flutter engine is served by no
// registry). Messages pass as Java objects, without a codec: a channel hands its handler here by name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /**
   * Flutter's takes a BinaryMessageHandler and also declares send.
   */
  void setMessageHandler(String channel, Object handler);
}
