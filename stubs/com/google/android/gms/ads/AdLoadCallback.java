// Stand-in for the AdMob SDK, which is not served here: ads answer on the main looper, as the SDK answers later.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
  public void onAdLoaded(AdT ad) {}

  public void onAdFailedToLoad(LoadAdError error) {}
}
