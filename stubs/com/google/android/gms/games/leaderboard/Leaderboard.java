// Stand-in for the Play Games Services v2 SDK, which is not served here: the device's one account and its leaderboards, held in memory.
package com.google.android.gms.games.leaderboard;

public class Leaderboard {
  public static final int SCORE_ORDER_SMALLER_IS_BETTER = 0;
  public static final int SCORE_ORDER_LARGER_IS_BETTER = 1;

  private final String leaderboardId;
  private final int scoreOrder;

  public Leaderboard(String leaderboardId, int scoreOrder) {
    this.leaderboardId = leaderboardId;
    this.scoreOrder = scoreOrder;
  }

  public String getLeaderboardId() { return leaderboardId; }

  public int getScoreOrder() { return scoreOrder; }
}
