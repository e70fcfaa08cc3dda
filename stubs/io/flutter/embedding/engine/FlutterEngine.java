// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine: no Dart VM runs; the engine holds
// its messenger (dartExecutor, which plays the Dart side) and its plugins.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;

/**
 * Unlike Flutter's, built without a Context.
 */
public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final PluginRegistry plugins = new PluginRegistry(dartExecutor);

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public PluginRegistry getPlugins() {
    return plugins;
  }
}
