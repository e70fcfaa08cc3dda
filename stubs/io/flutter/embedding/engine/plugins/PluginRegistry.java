// Stand-in for Flutter's io.flutter.embedding.engine.plugins.PluginRegistry, the engine's plugins: it
// attaches each added plugin to the engine, and the host's activity to every ActivityAware plugin.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;
import android.content.Intent;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.List;

public final class PluginRegistry {
  private final List<FlutterPlugin> plugins = new ArrayList<>();
  private final FlutterPlugin.FlutterPluginBinding binding;
  private ActivityPluginBinding activityBinding;

  public PluginRegistry(BinaryMessenger messenger) {
    binding = new FlutterPlugin.FlutterPluginBinding(messenger);
  }

  public void add(FlutterPlugin plugin) {
    // Flutter's registry skips a plugin class it already holds and attaches an ActivityAware
    // plugin to an already attached activity; this one does neither.
    plugins.add(plugin);
    plugin.onAttachedToEngine(binding);
  }

  /** Attaches the activity, or attaches it again after a configuration change. */
  public void attachToActivity(Activity activity, boolean afterConfigChange) {
    activityBinding = new ActivityPluginBinding(activity);
    for (FlutterPlugin plugin : plugins) {
      if (!(plugin instanceof ActivityAware)) continue;
      if (afterConfigChange) ((ActivityAware) plugin).onReattachedToActivityForConfigChanges(activityBinding);
      else ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
    }
  }

  public void detachFromActivity(boolean forConfigChange) {
    for (FlutterPlugin plugin : plugins) {
      if (!(plugin instanceof ActivityAware)) continue;
      if (forConfigChange) ((ActivityAware) plugin).onDetachedFromActivityForConfigChanges();
      else ((ActivityAware) plugin).onDetachedFromActivity();
    }
    activityBinding = null;
  }

  public void detachFromEngine() {
    for (FlutterPlugin plugin : plugins) plugin.onDetachedFromEngine(binding);
  }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    return activityBinding != null && activityBinding.onActivityResult(requestCode, resultCode, data);
  }
}
