// Stand-in for the Play Games Input SDK, which is not served here: one client per process that keeps the map it is given.
package com.google.android.libraries.play.games.inputmapping;

import com.google.android.libraries.play.games.inputmapping.datamodel.InputMap;

public interface InputMappingProvider {
  InputMap onProvideInputMap();
}
