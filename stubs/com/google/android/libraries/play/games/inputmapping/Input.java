// Stand-in for the Play Games Input SDK, which is not served here: one client per process that keeps the map it is given.
package com.google.android.libraries.play.games.inputmapping;

import android.content.Context;

public final class Input {
  private static InputMappingClient client = new InputMappingClient();

  private Input() {}

  public static InputMappingClient getInputMappingClient(Context context) {
    if (context == null) throw new IllegalArgumentException("context");
    return client;
  }

  /** A new process: nothing published. */
  public static void reset() {
    client = new InputMappingClient();
  }
}
