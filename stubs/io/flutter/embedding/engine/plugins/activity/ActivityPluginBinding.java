// Stand-in for Flutter's io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding: the host
// activity, and the plugins' listeners for its results.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import io.flutter.plugin.common.PluginRegistry;
import java.util.ArrayList;
import java.util.List;

public final class ActivityPluginBinding {
  private final Activity activity;
  private final List<PluginRegistry.ActivityResultListener> listeners = new ArrayList<>();

  public ActivityPluginBinding(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }

  /**
   * Listeners cannot be removed here, unlike Flutter's binding, which also takes permission-result
   * listeners.
   */
  public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
    listeners.add(listener);
  }

  /** Hands a result to the listeners until one of them takes it. */
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    for (PluginRegistry.ActivityResultListener listener : listeners) {
      if (listener.onActivityResult(requestCode, resultCode, data)) return true;
    }
    return false;
  }
}
