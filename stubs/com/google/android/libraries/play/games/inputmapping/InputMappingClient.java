// Stand-in for the Play Games Input SDK, which is not served here: one client per process that keeps the map it is given.
package com.google.android.libraries.play.games.inputmapping;

public final class InputMappingClient {
  private InputMappingProvider provider;

  InputMappingClient() {}

  public void setInputMappingProvider(InputMappingProvider provider) {
    this.provider = provider;
  }

  public void clearInputMappingProvider() {
    provider = null;
  }

  /** What the overlay would show: the published map, or null. */
  public InputMappingProvider getInputMappingProvider() {
    return provider;
  }
}
