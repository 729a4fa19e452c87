// Stand-in for the AdMob SDK, which is not served here: ads answer on the main looper, as the SDK answers later.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** What the rewarded and the interstitial ad share: one load answer and one show each. */
public abstract class FullScreenAd {
  private FullScreenContentCallback callback = new FullScreenContentCallback() {};
  private boolean shown;

  protected static <AdT> void answerLoad(String unit, AdLoadCallback<AdT> callback, AdT ad) {
    LoadAdError failure = MobileAds.loadError(unit);
    MobileAds.post(() -> {
      if (failure != null) callback.onAdFailedToLoad(failure);
      else callback.onAdLoaded(ad);
    });
  }

  public void setFullScreenContentCallback(FullScreenContentCallback callback) {
    this.callback = callback;
  }

  protected void present(Activity activity, Runnable reward) {
    if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("show off the main thread");
    Handler main = new Handler(Looper.getMainLooper());
    if (shown || activity == null || activity.isFinishing()) {
      AdError error = new AdError(shown ? 1 : 4, shown ? "The ad has already been shown." : "The activity is gone.", MobileAds.ERROR_DOMAIN);
      main.post(() -> callback.onAdFailedToShowFullScreenContent(error));
      return;
    }
    shown = true;
    main.post(() -> callback.onAdShowedFullScreenContent());
    if (reward != null) main.post(reward);
    main.post(() -> callback.onAdDismissedFullScreenContent());
  }
}
