// The engine's part under Robolectric: the game's activity, which loads the plug-in as the engine does and forwards its lifecycle.
package com.misarex.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.Collections;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the engine's activity: it creates the engine object and the plug-in through the
 * registry, and forwards lifecycle and activity results.
 */
public class GodotHostActivity extends Activity {
  SurfaceView surface;
  TheBallServices plugin;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FrameLayout root = new FrameLayout(this);
    surface = new SurfaceView(this);
    // The surface fills the root; the banner test reads its view root for insets.
    root.addView(surface, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);
    Godot godot = ReflectionHelpers.callConstructor(Godot.class, ClassParameter.from(Context.class, this));
    // The plug-in is found by its registered name; a mismatch gives null and fails on the next
    // line.
    plugin = (TheBallServices) GodotPluginRegistry.initializePluginRegistry(godot, Collections.emptySet())
        .getPlugin("TheBallServices");
    plugin.onRegisterPluginWithGodotNative();
  }

  @Override
  protected void onResume() {
    super.onResume();
    plugin.onMainResume();
  }

  @Override
  protected void onPause() {
    // On pause and destroy the plug-in hears first, before the superclass; on resume it hears
    // after.
    plugin.onMainPause();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    plugin.onMainDestroy();
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Forwards picker and Play Games screen results that the tests deliver through receiveResult.
    plugin.onMainActivityResult(requestCode, resultCode, data);
  }
}
