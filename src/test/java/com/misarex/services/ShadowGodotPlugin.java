// The engine's part under Robolectric: GodotPlugin's natives record what the engine would register and receive.
package com.misarex.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.godotengine.godot.plugin.GodotPlugin;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each native call is replaced by a recording into static collections, so a test reads them
 * directly after the engine starts. Registration keeps only names: plugin name and parameter types
 * are dropped.
 */
@Implements(GodotPlugin.class)
public class ShadowGodotPlugin {
  /**
   * LinkedHashSet keeps first-registration order and drops duplicates, so a name registered twice
   * counts once.
   */
  public static final Set<String> singletons = new LinkedHashSet<>();
  public static final Set<String> methods = new LinkedHashSet<>();
  public static final Set<String> signals = new LinkedHashSet<>();
  /** Each emitted signal: its name, then its arguments. */
  public static final List<List<Object>> emitted = new ArrayList<>();

  @Implementation
  protected static boolean nativeRegisterSingleton(String pluginName, Object plugin) {
    singletons.add(pluginName);
    // Reports success, so registration proceeds as if the engine accepted the singleton.
    return true;
  }

  @Implementation
  protected static void nativeRegisterMethod(String pluginName, String methodName, String returnType, String[] parameterTypes) {
    methods.add(methodName);
  }

  @Implementation
  protected static void nativeRegisterSignal(String pluginName, String signalName, String[] parameterTypes) {
    signals.add(signalName);
  }

  @Implementation
  protected static void nativeEmitSignal(String pluginName, String signalName, Object[] signalParameters) {
    // Emitting signal "s" with arguments (1, "a") records ["s", 1, "a"]; List.of rejects a null
    // name and a null argument array fails in asList.
    List<Object> signal = new ArrayList<>(List.of(signalName));
    signal.addAll(Arrays.asList(signalParameters));
    emitted.add(signal);
  }
}
