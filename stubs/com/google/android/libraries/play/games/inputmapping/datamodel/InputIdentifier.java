// Stand-in for the Play Games Input SDK, which is not served here: one client per process that keeps the map it is given.
package com.google.android.libraries.play.games.inputmapping.datamodel;

public record InputIdentifier(String versionString, long uniqueId) {
  public static InputIdentifier create(String versionString, long uniqueId) {
    return new InputIdentifier(versionString, uniqueId);
  }
}
