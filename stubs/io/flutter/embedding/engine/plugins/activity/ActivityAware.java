// Stand-in for Flutter's io.flutter.embedding.engine.plugins.activity.ActivityAware: the activity
// callbacks that the host calls on a plugin.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
  void onAttachedToActivity(ActivityPluginBinding binding);

  void onDetachedFromActivityForConfigChanges();

  void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

  void onDetachedFromActivity();
}
