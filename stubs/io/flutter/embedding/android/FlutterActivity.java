// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity, the host: it creates the engine,
// registers the plugins through the app's GeneratedPluginRegistrant, found by name as Flutter does, and
// attaches them to this activity. The engine is kept across a configuration change, as Flutter keeps
// it, so the plugins are detached and reattached then, and detached for good when the activity closes.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private static final String TAG = "FlutterActivity";
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = (FlutterEngine) getLastNonConfigurationInstance();
    boolean afterConfigChange = flutterEngine != null;
    if (!afterConfigChange) {
      // Flutter's FlutterActivity also creates a FlutterView, sets it as the content view and runs
      // the Dart entrypoint; this one builds only the engine and its plugins.
      flutterEngine = new FlutterEngine();
      try {
        Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
            .getMethod("registerWith", FlutterEngine.class)
            .invoke(null, flutterEngine);
      } catch (ReflectiveOperationException e) {
        Log.w(TAG, "Could not register plugins through GeneratedPluginRegistrant", e);
      }
    }
    flutterEngine.getPlugins().attachToActivity(this, afterConfigChange);
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    return flutterEngine;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    flutterEngine.getPlugins().onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy() {
    boolean changing = isChangingConfigurations();
    flutterEngine.getPlugins().detachFromActivity(changing);
    if (!changing) flutterEngine.getPlugins().detachFromEngine();
    super.onDestroy();
  }
}
