// Stand-in for the Play Games Input SDK, which is not served here: one client per process that keeps the map it is given.
package com.google.android.libraries.play.games.inputmapping.datamodel;

import java.util.List;

public record InputMap(List<InputGroup> inputGroups, MouseSettings mouseSettings, InputIdentifier inputMapId, int inputRemappingOption, List<InputControls> reservedControls) {
  public static InputMap create(List<InputGroup> inputGroups, MouseSettings mouseSettings, InputIdentifier inputMapId, int inputRemappingOption, List<InputControls> reservedControls) {
    return new InputMap(inputGroups, mouseSettings, inputMapId, inputRemappingOption, reservedControls);
  }
}
