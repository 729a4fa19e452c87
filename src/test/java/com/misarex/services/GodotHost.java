// The engine's part under Robolectric: one game process with the plug-in loaded, and the signals it emitted.
package com.misarex.services;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.games.PlayGames;
import com.google.android.libraries.play.games.inputmapping.Input;
import com.google.android.ump.ConsentInformation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

final class GodotHost {
  final ActivityController<GodotHostActivity> controller;
  final GodotHostActivity activity;
  final TheBallServices plugin;

  private GodotHost() {
    controller = Robolectric.buildActivity(GodotHostActivity.class).setup();
    activity = controller.get();
    plugin = activity.plugin;
  }

  /** Starts the game in a new process; what the app stored on the device stays. */
  static GodotHost start() {
    ReflectionHelpers.setStaticField(GodotPluginRegistry.class, "instance", null);
    for (Field field : TheBallServices.class.getDeclaredFields()) {
      int modifiers = field.getModifiers();
      if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == boolean.class) {
        ReflectionHelpers.setStaticField(field, false);
      }
    }
    ShadowGodotPlugin.singletons.clear();
    ShadowGodotPlugin.methods.clear();
    ShadowGodotPlugin.signals.clear();
    ShadowGodotPlugin.emitted.clear();
    MobileAds.reset();
    ConsentInformation.reset();
    PlayGames.reset();
    Input.reset();
    GodotHost host = new GodotHost();
    host.idle();
    return host;
  }

  void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  void advance(long milliseconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
  }

  /** The arguments of each emission of one signal, oldest first. */
  List<List<Object>> signals(String name) {
    List<List<Object>> found = new ArrayList<>();
    for (List<Object> signal : ShadowGodotPlugin.emitted) {
      if (signal.get(0).equals(name)) found.add(signal.subList(1, signal.size()));
    }
    return found;
  }

  /** The arguments of the last emission of one signal, or null. */
  List<Object> last(String name) {
    List<List<Object>> found = signals(name);
    return found.isEmpty() ? null : found.get(found.size() - 1);
  }
}
