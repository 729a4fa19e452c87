// Stand-in for the User Messaging Platform SDK, which is not served here: one consent state per process, answered on the main looper.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
  public interface OnConsentFormDismissedListener {
    void onConsentFormDismissed(FormError error);
  }

  private UserMessagingPlatform() {}

  public static ConsentInformation getConsentInformation(Context context) {
    return ConsentInformation.instance;
  }

  public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
    ConsentInformation.post(() -> {
      ConsentInformation.instance.obtain();
      listener.onConsentFormDismissed(null);
    });
  }

  public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
    ConsentInformation.post(() -> listener.onConsentFormDismissed(
        ConsentInformation.instance.getPrivacyOptionsRequirementStatus()
            == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
            ? null : new FormError(2, "Privacy options are not required.")));
  }
}
