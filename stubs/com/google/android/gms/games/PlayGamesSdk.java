// Stand-in for the Play Games Services v2 SDK, which is not served here: the device's one account and its leaderboards, held in memory.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
  static boolean initialized;

  private PlayGamesSdk() {}

  public static void initialize(Context context) {
    if (context == null) throw new IllegalArgumentException("context");
    initialized = true;
  }
}
