// Stand-in for the Play Games Services v2 SDK, which is not served here: the device's one account and its leaderboards, held in memory.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class PlayGames {
  /** The device's account; a test may change it, or set null for none. */
  public static Player account;
  /** The clients handed out; a test may replace one to answer otherwise. */
  public static GamesSignInClient signInClient;
  public static PlayersClient playersClient;
  public static LeaderboardsClient leaderboardsClient;
  static boolean signedIn;

  static {
    reset();
  }

  private PlayGames() {}

  public static GamesSignInClient getGamesSignInClient(Activity activity) {
    return ready(activity, signInClient);
  }

  public static PlayersClient getPlayersClient(Activity activity) {
    return ready(activity, playersClient);
  }

  public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
    return ready(activity, leaderboardsClient);
  }

  /** Signs the app out of the account, as when the player switches it off in Play Games. */
  public static void signOut() {
    signedIn = false;
  }

  static boolean authenticated() {
    return signedIn && account != null;
  }

  static <T> Task<T> answer(T result) {
    return authenticated() ? Tasks.forResult(result)
        : Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
  }

  private static <T> T ready(Activity activity, T client) {
    if (!PlayGamesSdk.initialized) throw new IllegalStateException("PlayGamesSdk.initialize was not called.");
    if (activity == null) throw new IllegalArgumentException("activity");
    return client;
  }

  /** A new device with one account that has not signed in to the app yet. */
  public static void reset() {
    account = new Player("g07718293", "Ball Runner");
    signedIn = false;
    signInClient = new GamesSignInClient();
    playersClient = new PlayersClient();
    leaderboardsClient = new LeaderboardsClient();
  }
}
