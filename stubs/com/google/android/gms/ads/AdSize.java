// Stand-in for the AdMob SDK, which is not served here: ads answer on the main looper, as the SDK answers later.
package com.google.android.gms.ads;

public final class AdSize {
  public static final AdSize BANNER = new AdSize();

  private AdSize() {}
}
