// Stand-in for the Play Games Services v2 SDK, which is not served here: the device's one account and its leaderboards, held in memory.
package com.google.android.gms.games;

public class Player {
  private final String playerId;
  private final String displayName;

  public Player(String playerId, String displayName) {
    this.playerId = playerId;
    this.displayName = displayName;
  }

  public String getPlayerId() { return playerId; }

  public String getDisplayName() { return displayName; }
}
