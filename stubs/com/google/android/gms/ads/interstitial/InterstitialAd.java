// Stand-in for the AdMob SDK, which is not served here: ads answer on the main looper, as the SDK answers later.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public final class InterstitialAd extends FullScreenAd {
  private InterstitialAd() {}

  public static void load(Context context, String unit, AdRequest request, InterstitialAdLoadCallback callback) {
    answerLoad(unit, callback, new InterstitialAd());
  }

  public void show(Activity activity) {
    present(activity, null);
  }
}
