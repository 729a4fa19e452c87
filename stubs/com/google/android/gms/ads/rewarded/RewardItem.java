// Stand-in for the AdMob SDK, which is not served here: ads answer on the main looper, as the SDK answers later.
package com.google.android.gms.ads.rewarded;

public final class RewardItem {
  RewardItem() {}
}
