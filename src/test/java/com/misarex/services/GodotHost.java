// The engine's part under Robolectric: one game process with the plug-in loaded, and the signals it emitted.
package com.misarex.services;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.libraries.play.games.inputmapping.Input;
import com.google.android.ump.ConsentInformation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

  /** Starts the game on a new device. */
  static GodotHost start() {
    PlayGames.reset();
    return restart();
  }

  /** Starts the game in a new process; what the device and the app stored stay. */
  static GodotHost restart() {
    newProcess();
    GodotHost host = new GodotHost();
    host.idle();
    return host;
  }

  static void newProcess() {
    ReflectionHelpers.setStaticField(GodotPluginRegistry.class, "instance", null);
    for (Class<?> type : List.of(TheBallServices.class, PlayGamesSdk.class)) {
      for (Field field : type.getDeclaredFields()) {
        int modifiers = field.getModifiers();
        if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == boolean.class) {
          ReflectionHelpers.setStaticField(field, false);
        }
      }
    }
    ShadowGodotPlugin.singletons.clear();
    ShadowGodotPlugin.methods.clear();
    ShadowGodotPlugin.signals.clear();
    ShadowGodotPlugin.emitted.clear();
    ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    MobileAds.reset();
    ConsentInformation.reset();
    Input.reset();
  }

  void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  void advance(long milliseconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
  }

  /** Waits for the next emission of a signal that a worker thread answers through the main looper. */
  List<Object> await(String name) {
    int before = signals(name).size();
    for (int tries = 0; tries < 500 && signals(name).size() == before; tries += 1) {
      idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException error) {
        throw new AssertionError(error);
      }
    }
    return last(name);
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
