// Stand-in for the Play Games Services v2 SDK, which is not served here: the device's one account and its leaderboards, held in memory.
package com.google.android.gms.games.leaderboard;

public class ScoreSubmissionData {
  private final String leaderboardId;
  private final String playerId;

  public ScoreSubmissionData(String leaderboardId, String playerId) {
    this.leaderboardId = leaderboardId;
    this.playerId = playerId;
  }

  public String getLeaderboardId() { return leaderboardId; }

  public String getPlayerId() { return playerId; }
}
