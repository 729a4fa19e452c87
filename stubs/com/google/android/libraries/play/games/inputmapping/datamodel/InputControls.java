// Stand-in for the Play Games Input SDK, which is not served here: one client per process that keeps the map it is given.
package com.google.android.libraries.play.games.inputmapping.datamodel;

import java.util.List;

public record InputControls(List<Integer> keycodes, List<Integer> mouseActions) {
  public static InputControls create(List<Integer> keycodes, List<Integer> mouseActions) {
    return new InputControls(keycodes, mouseActions);
  }
}
