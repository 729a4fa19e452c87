// The engine's part under Robolectric: Godot's native core can't run on this JVM.
package com.misarex.services;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Proxy;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotRenderView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The engine attached to the host activity: its render view is the activity's SurfaceView. */
@Implements(Godot.class)
public class ShadowGodot {
  private Activity activity;

  @Implementation
  protected void __constructor__(Context context) {
    activity = (Activity) context;
  }

  @Implementation
  protected Context getContext() {
    return activity;
  }

  @Implementation
  protected Activity getActivity() {
    return activity;
  }

  @Implementation
  protected GodotRenderView getRenderView() {
    return (GodotRenderView) Proxy.newProxyInstance(GodotRenderView.class.getClassLoader(),
        new Class<?>[] {GodotRenderView.class},
        (proxy, method, args) -> method.getName().equals("getView") ? ((GodotHostActivity) activity).surface : null);
  }

  @Implementation
  protected void runOnHostThread(Runnable action) {
    activity.runOnUiThread(action);
  }

  @Implementation
  protected void runOnRenderThread(Runnable action) {
    action.run();
  }
}
