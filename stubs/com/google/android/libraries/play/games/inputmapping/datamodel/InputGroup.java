// Stand-in for the Play Games Input SDK, which is not served here: one client per process that keeps the map it is given.
package com.google.android.libraries.play.games.inputmapping.datamodel;

import java.util.List;

public record InputGroup(String groupLabel, List<InputAction> inputActions, InputIdentifier inputGroupId, int inputRemappingOption) {
  public static InputGroup create(String groupLabel, List<InputAction> inputActions, InputIdentifier inputGroupId, int inputRemappingOption) {
    return new InputGroup(groupLabel, inputActions, inputGroupId, inputRemappingOption);
  }
}
