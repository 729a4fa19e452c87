// Stand-in for the Play Games Input SDK, which is not served here: one client per process that keeps the map it is given.
package com.google.android.libraries.play.games.inputmapping.datamodel;

public record InputAction(String actionLabel, InputControls inputControls, InputIdentifier inputActionId, int inputRemappingOption) {
  public static InputAction create(String actionLabel, InputControls inputControls, InputIdentifier inputActionId, int inputRemappingOption) {
    return new InputAction(actionLabel, inputControls, inputActionId, inputRemappingOption);
  }
}
