// Stand-in for the AdMob SDK, which is not served here: ads answer on the main looper, as the SDK answers later.
package com.google.android.gms.ads;

public final class RequestConfiguration {
  /**
   * Only the G rating is defined in this stub; the SDK also defines PG, T, MA and an unspecified
   * value.
   */
  public static final String MAX_AD_CONTENT_RATING_G = "G";

  private final AgeRestrictedTreatment ageRestrictedTreatment;
  private final String maxAdContentRating;

  private RequestConfiguration(AgeRestrictedTreatment ageRestrictedTreatment, String maxAdContentRating) {
    this.ageRestrictedTreatment = ageRestrictedTreatment;
    this.maxAdContentRating = maxAdContentRating;
  }

  public AgeRestrictedTreatment getAgeRestrictedTreatment() { return ageRestrictedTreatment; }

  public String getMaxAdContentRating() { return maxAdContentRating; }

  public static final class Builder {
    private AgeRestrictedTreatment ageRestrictedTreatment = AgeRestrictedTreatment.UNSPECIFIED;
    private String maxAdContentRating = "";

    public Builder setAgeRestrictedTreatment(AgeRestrictedTreatment treatment) {
      ageRestrictedTreatment = treatment;
      return this;
    }

    public Builder setMaxAdContentRating(String rating) {
      maxAdContentRating = rating;
      return this;
    }

    public RequestConfiguration build() {
      return new RequestConfiguration(ageRestrictedTreatment, maxAdContentRating);
    }
  }
}
