// Stand-in for the User Messaging Platform SDK, which is not served here: one consent state per process, answered on the main looper.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** An update makes consent required with a form and privacy options; the form obtains it. */
public final class ConsentInformation {
  public interface ConsentStatus {
    int UNKNOWN = 0;
    int NOT_REQUIRED = 1;
    int REQUIRED = 2;
    int OBTAINED = 3;
  }

  public interface PrivacyOptionsRequirementStatus {
    int UNKNOWN = 0;
    int NOT_REQUIRED = 1;
    int REQUIRED = 2;
  }

  public interface OnConsentInfoUpdateSuccessListener {
    void onConsentInfoUpdateSuccess();
  }

  public interface OnConsentInfoUpdateFailureListener {
    void onConsentInfoUpdateFailure(FormError error);
  }

  static ConsentInformation instance = new ConsentInformation();

  /** Set by a test to make every following update fail with this error. */
  public FormError updateError;
  private int consentStatus = ConsentStatus.UNKNOWN;
  private int privacyOptionsStatus = PrivacyOptionsRequirementStatus.UNKNOWN;
  private boolean formAvailable;
  private ConsentRequestParameters parameters;

  public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
      OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
    FormError error = updateError;
    post(() -> {
      if (error != null) {
        failure.onConsentInfoUpdateFailure(error);
        return;
      }
      this.parameters = parameters;
      if (consentStatus != ConsentStatus.OBTAINED) consentStatus = ConsentStatus.REQUIRED;
      formAvailable = true;
      privacyOptionsStatus = PrivacyOptionsRequirementStatus.REQUIRED;
      success.onConsentInfoUpdateSuccess();
    });
  }

  public boolean canRequestAds() {
    return consentStatus == ConsentStatus.OBTAINED || consentStatus == ConsentStatus.NOT_REQUIRED;
  }

  public int getConsentStatus() { return consentStatus; }

  public boolean isConsentFormAvailable() { return formAvailable; }

  public int getPrivacyOptionsRequirementStatus() { return privacyOptionsStatus; }

  public ConsentRequestParameters getLastRequestParameters() { return parameters; }

  void obtain() {
    if (consentStatus == ConsentStatus.REQUIRED) consentStatus = ConsentStatus.OBTAINED;
  }

  static void post(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  /** A new process: nothing asked or answered yet. */
  public static void reset() {
    instance = new ConsentInformation();
  }
}
