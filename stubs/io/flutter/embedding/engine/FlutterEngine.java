// Stand-in for Flutter's Android embedding, the host this app plugs into: no registry here serves it.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

/** The engine's messenger, which the Dart side calls through, and its attached plugins. */
public class FlutterEngine {
  private final BinaryMessenger messenger = new BinaryMessenger();
  private final DartExecutor dartExecutor = new DartExecutor();
  private final Plugins plugins;

  public FlutterEngine(Context context) {
    plugins = new Plugins(new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), messenger));
  }

  public Plugins getPlugins() {
    return plugins;
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public final class DartExecutor {
    public BinaryMessenger getBinaryMessenger() {
      return messenger;
    }
  }

  public static final class Plugins {
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final List<FlutterPlugin> attached = new ArrayList<>();

    Plugins(FlutterPlugin.FlutterPluginBinding binding) {
      this.binding = binding;
    }

    public void add(FlutterPlugin plugin) {
      attached.add(plugin);
      plugin.onAttachedToEngine(binding);
    }

    public void removeAll() {
      for (FlutterPlugin plugin : attached) plugin.onDetachedFromEngine(binding);
      attached.clear();
    }
  }
}
