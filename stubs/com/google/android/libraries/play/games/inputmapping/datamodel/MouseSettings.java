// Stand-in for the Play Games Input SDK, which is not served here: one client per process that keeps the map it is given.
package com.google.android.libraries.play.games.inputmapping.datamodel;

public record MouseSettings(boolean allowMouseSensitivityAdjustment, boolean invertMouseMovement) {
  public static MouseSettings create(boolean allowMouseSensitivityAdjustment, boolean invertMouseMovement) {
    return new MouseSettings(allowMouseSensitivityAdjustment, invertMouseMovement);
  }
}
