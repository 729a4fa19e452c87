// Stand-in for the Play Games Services v2 SDK, which is not served here: the device's one account and its leaderboards, held in memory.
package com.google.android.gms.games.leaderboard;

import java.util.List;

public class LeaderboardScoreBuffer {
  private List<LeaderboardScore> scores;

  public LeaderboardScoreBuffer(List<LeaderboardScore> scores) {
    this.scores = scores;
  }

  public int getCount() { return scores == null ? 0 : scores.size(); }

  public LeaderboardScore get(int position) {
    if (scores == null) throw new IllegalStateException("The buffer was released.");
    return scores.get(position);
  }

  public void release() { scores = null; }
}
