/*
 * Adds the application_scanner and work_helper plugins to a host's engine, each in its own try, so
 * a plugin whose construction or attachment throws is only logged and the next one is still added.
 */
package io.flutter.plugins;

import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Generated file. Registers the app's plugins with the engine.
 */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  /**
   * The host activity calls this by reflection, once for each new engine.
   */
  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.brisalin.application_scanner.ApplicationScannerPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin application_scanner, com.brisalin.application_scanner.ApplicationScannerPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.example.work_helper.WorkHelperPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin work_helper, com.example.work_helper.WorkHelperPlugin", e);
    }
  }
}
