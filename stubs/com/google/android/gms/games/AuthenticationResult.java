// Stand-in for the Play Games Services v2 SDK, which is not served here: the device's one account and its leaderboards, held in memory.
package com.google.android.gms.games;

public class AuthenticationResult {
  private final boolean authenticated;

  public AuthenticationResult(boolean authenticated) {
    this.authenticated = authenticated;
  }

  public boolean isAuthenticated() { return authenticated; }
}
