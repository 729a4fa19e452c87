// Stand-in for the AdMob SDK, which is not served here: ads answer on the main looper, as the SDK answers later.
package com.google.android.gms.ads.rewarded;

public final class RewardItem {
  private final String type;
  private final int amount;

  public RewardItem(String type, int amount) {
    this.type = type;
    this.amount = amount;
  }

  public String getType() { return type; }

  public int getAmount() { return amount; }
}
