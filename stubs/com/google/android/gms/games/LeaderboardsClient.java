// Stand-in for the Play Games Services v2 SDK, which is not served here: the device's one account and its leaderboards, held in memory.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps each player's best time per leaderboard; smaller is better. */
public class LeaderboardsClient {
  public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
  public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

  private final Map<String, Map<String, LeaderboardScore>> best = new HashMap<>();

  public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score) {
    if (!PlayGames.authenticated()) return PlayGames.answer(null);
    Player player = PlayGames.account;
    // Unlike the real service, where the leaderboard's configured score order decides which score
    // is kept, this stub always keeps the lower raw score.
    best.computeIfAbsent(leaderboardId, id -> new HashMap<>()).merge(player.getPlayerId(),
        new LeaderboardScore(0, score, player.getDisplayName()),
        (kept, offered) -> offered.getRawScore() < kept.getRawScore() ? offered : kept);
    return Tasks.forResult(new ScoreSubmissionData(leaderboardId, player.getPlayerId()));
  }

  /**
   * This stub ignores timeSpan, collection and forceReload, whereas the real client filters the
   * scores by time span and by public or friends collection.
   */
  public Task<AnnotatedData<LeaderboardScores>> loadTopScores(
      String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload) {
    List<LeaderboardScore> ranked = new ArrayList<>(best.getOrDefault(leaderboardId, Map.of()).values());
    ranked.sort((left, right) -> Long.compare(left.getRawScore(), right.getRawScore()));
    List<LeaderboardScore> top = new ArrayList<>();
    for (int index = 0; index < Math.min(maxResults, ranked.size()); index += 1) {
      LeaderboardScore score = ranked.get(index);
      top.add(new LeaderboardScore(index + 1, score.getRawScore(), score.getScoreHolderDisplayName()));
    }
    return PlayGames.answer(new AnnotatedData<>(new LeaderboardScores(
        new Leaderboard(leaderboardId, Leaderboard.SCORE_ORDER_SMALLER_IS_BETTER),
        new LeaderboardScoreBuffer(top)), false));
  }

  public Task<Intent> getAllLeaderboardsIntent() {
    return PlayGames.answer(new Intent(ACTION_SHOW_LEADERBOARD));
  }

  public Task<Intent> getLeaderboardIntent(String leaderboardId, int timeSpan, int collection) {
    return PlayGames.answer(new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
  }

  public static class LeaderboardScores {
    private final Leaderboard leaderboard;
    private final LeaderboardScoreBuffer scores;

    public LeaderboardScores(Leaderboard leaderboard, LeaderboardScoreBuffer scores) {
      this.leaderboard = leaderboard;
      this.scores = scores;
    }

    public Leaderboard getLeaderboard() { return leaderboard; }

    public LeaderboardScoreBuffer getScores() { return scores; }

    public void release() { scores.release(); }
  }
}
