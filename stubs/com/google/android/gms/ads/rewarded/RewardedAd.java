// Stand-in for the AdMob SDK, which is not served here: ads answer on the main looper, as the SDK answers later.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public final class RewardedAd extends FullScreenAd {
  private RewardedAd() {}

  public static void load(Context context, String unit, AdRequest request, RewardedAdLoadCallback callback) {
    answerLoad(unit, callback, new RewardedAd());
  }

  public void show(Activity activity, OnUserEarnedRewardListener listener) {
    present(activity, () -> listener.onUserEarnedReward(new RewardItem()));
  }
}
