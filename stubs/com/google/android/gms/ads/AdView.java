// Stand-in for the AdMob SDK, which is not served here: ads answer on the main looper, as the SDK answers later.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A banner that loads on the main looper and reports one impression once it is on a window. */
public class AdView extends FrameLayout {
  private AdSize adSize;
  private String adUnitId = "";
  private AdListener listener = new AdListener() {};
  private boolean loaded, impressionReported, destroyed;

  public AdView(Context context) {
    super(context);
    setBackgroundColor(0xFFE5E7EB);
  }

  public void setAdSize(AdSize adSize) { this.adSize = adSize; }

  public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

  public void setAdListener(AdListener listener) { this.listener = listener; }

  public void loadAd(AdRequest request) {
    if (adSize == null) throw new IllegalStateException("The ad size must be set before loadAd.");
    LoadAdError failure = MobileAds.loadError(adUnitId);
    MobileAds.post(() -> {
      if (destroyed) return;
      if (failure != null) {
        listener.onAdFailedToLoad(failure);
        return;
      }
      loaded = true;
      listener.onAdLoaded();
      reportImpression();
    });
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    MobileAds.post(this::reportImpression);
  }

  private void reportImpression() {
    if (!loaded || destroyed || impressionReported || !isAttachedToWindow()) return;
    impressionReported = true;
    listener.onAdImpression();
  }

  public void pause() {}

  public void resume() {}

  public void destroy() { destroyed = true; }
}
