// Stand-in for the AdMob SDK, which is not served here: ads answer on the main looper, as the SDK answers later.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public final class MobileAds {
  static final String ERROR_DOMAIN = "com.google.android.gms.ads";
  /** Set by a test to make every following load fail with this error. */
  public static LoadAdError loadFailure;
  private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

  private MobileAds() {}

  public static void setRequestConfiguration(RequestConfiguration configuration) {
    requestConfiguration = configuration;
  }

  public static RequestConfiguration getRequestConfiguration() {
    return requestConfiguration;
  }

  public static void initialize(Context context, OnInitializationCompleteListener listener) {
    if (context == null) throw new IllegalArgumentException("context");
    InitializationStatus status = new InitializationStatus(Collections.singletonMap(
        "com.google.android.gms.ads.MobileAds",
        new AdapterStatus(AdapterStatus.State.READY, "Stand-in adapter ready.", 0)));
    post(() -> listener.onInitializationComplete(status));
  }

  /** What a load of this unit answers: the failure a test asked for, an invalid unit, or null. */
  static LoadAdError loadError(String unit) {
    if (loadFailure != null) return loadFailure;
    return unit == null || unit.isEmpty() ? new LoadAdError(1, "Invalid ad unit", ERROR_DOMAIN) : null;
  }

  static void post(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  /** A new process: no failure asked for and the default request configuration. */
  public static void reset() {
    loadFailure = null;
    requestConfiguration = new RequestConfiguration.Builder().build();
  }
}
