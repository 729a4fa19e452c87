/*
 * Exercises the plug-in's Play Games paths: interactive, silent and restored sign-in, the startup
 * check that reads stored flags to decide whether Play Games starts with the process, account
 * settings, server auth codes, score submission, top-score loading and the leaderboard screen.
 * Every test opens a host with services initialised and standard privacy mode, then swaps the
 * static fake clients or account on PlayGames to steer results, using never-completing tasks to
 * reach timeouts, cancels and refusals. Results are checked through the signals each request
 * emits, keyed by the request id the test passes in.
 */
package com.misarex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesJobsTest {
  private static final String BOARD = "CgkI_best_time";
  private static final String CLIENT = "1234-abc_DEF.apps.googleusercontent.com";
  /**
   * The one message for a ranking that fails, whether by wrong order, cancel or timeout.
   */
  private static final String UNLOADED = "World rankings could not be loaded. Check your connection and try again.";
  private GodotHost host;
  private TheBallServices plugin;

  @Before
  public void startGame() {
    open(GodotHost.start());
  }

  /**
   * Used for the first start and after restarts, so plugin, services and privacy mode always match
   * the current process.
   */
  private void open(GodotHost started) {
    host = started;
    plugin = host.plugin;
    plugin.initialize_services();
    plugin.set_privacy_mode("standard");
    host.idle();
  }

  /**
   * Returns the player id that auth and leaderboard calls must be given; fails unless sign-in
   * reports success with an empty message.
   */
  private String signIn() {
    plugin.request_sign_in();
    host.idle();
    assertEquals(List.of(true, ""), host.last("sign_in_result"));
    return plugin.get_player_id();
  }

  /**
   * The source is dropped at once, so the task never completes.
   */
  private static <T> Task<T> pending() {
    return new TaskCompletionSource<T>().getTask();
  }

  private void answerSignIn(Task<AuthenticationResult> answer) {
    PlayGames.signInClient = new GamesSignInClient() {
      @Override
      public Task<AuthenticationResult> signIn() {
        return answer;
      }
    };
  }

  /**
   * A null leaderboard makes the fake never answer; otherwise times are ranked 1, 2, 3 in the
   * order given, all named P.
   */
  private void answerTopScores(Leaderboard leaderboard, long... times) {
    PlayGames.leaderboardsClient = new LeaderboardsClient() {
      @Override
      public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String id, int span, int collection, int max, boolean reload) {
        if (leaderboard == null) return pending();
        List<LeaderboardScore> scores = new java.util.ArrayList<>();
        for (long time : times) scores.add(new LeaderboardScore(scores.size() + 1, time, "P"));
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(leaderboard, new LeaderboardScoreBuffer(scores)), false));
      }
    };
  }

  @Test
  public void signInGivesTheIdentityAndTheSilentCheckOnResumeDropsIt() throws Exception {
    String id = signIn();

    assertEquals(List.of(true, "Ball Runner"), host.last("identity_changed"));
    assertTrue(plugin.is_player_authenticated());
    assertEquals("Ball Runner", plugin.get_player_display_name());
    assertEquals("g07718293", id);
    JSONObject snapshot = new JSONObject(plugin.get_player_identity_snapshot());
    assertTrue(snapshot.getBoolean("authenticated"));
    assertEquals(id, snapshot.getString("player_id"));

    // Signing out behind the plug-in's back, then resuming, makes the check on resume clear the
    // identity.
    PlayGames.signOut();
    host.controller.pause().resume();
    host.idle();
    assertEquals(List.of(false, ""), host.last("identity_changed"));
    assertFalse(plugin.is_player_authenticated());
    assertEquals("", plugin.get_player_id());
  }

  @Test
  public void restoreAtTheNextStartSignsInSilently() {
    signIn();
    // The restart keeps stored preferences, so the earlier successful sign-in lets restore succeed
    // silently.
    open(GodotHost.restart());

    plugin.restore_previous_sign_in();
    host.idle();

    assertEquals(List.of(true), host.last("previous_sign_in_restored"));
    assertTrue(plugin.is_player_authenticated());
  }

  @Test
  public void restoreWithoutPlayGamesStartedAtLaunchStoresEligibilityAndAnswersFalse() {
    // Child mode set in the old process leaves Play Games not started in the next one.
    plugin.set_privacy_mode("child");
    open(GodotHost.restart());
    assertFalse(ReflectionHelpers.getStaticField(TheBallServices.class, "gamesInitialized"));

    // Restore answers false here but stores the flag that lets a later launch start Play Games.
    plugin.restore_previous_sign_in();
    host.idle();

    assertEquals(List.of(false), host.last("previous_sign_in_restored"));
    assertTrue(host.activity.getSharedPreferences("the_ball_play_games", Context.MODE_PRIVATE)
        .getBoolean("silent_games_allowed", false));
  }

  @Test
  public void startupEligibilityFollowsTheStoredFlags() {
    // Each row is two stored keys with values, then the expected gamesInitialized: for example
    // silent false blocks even after a success, silent true starts without one, and nothing stored
    // starts Play Games.
    Object[][] cases = {
        {"silent_games_allowed", false, "previous_sign_in_success", true, false},
        {"silent_games_allowed", true, "previous_sign_in_success", false, true},
        {"previous_sign_in_success", true, "previous_sign_in_adult", false, false},
        {"previous_sign_in_success", true, "previous_sign_in_eligible", true, true},
        {"previous_sign_in_success", false, "previous_sign_in_eligible", true, false},
        {null, null, null, null, true},
    };
    for (Object[] stored : cases) {
      // Resets static flags without building a new activity, so the startup method is run directly
      // against the existing activity's preferences.
      GodotHost.newProcess();
      android.content.SharedPreferences.Editor editor = host.activity
          .getSharedPreferences("the_ball_play_games", Context.MODE_PRIVATE).edit().clear();
      if (stored[0] != null) {
        editor.putBoolean((String) stored[0], (Boolean) stored[1]).putBoolean((String) stored[2], (Boolean) stored[3]);
      }
      editor.commit();
      TheBallServices.initializePreviousGamesAtStartup(host.activity);
      assertEquals(java.util.Arrays.toString(stored), stored[4],
          ReflectionHelpers.getStaticField(TheBallServices.class, "gamesInitialized"));
    }
  }

  @Test
  public void accountSettingsOpenPlayGamesWhenInstalledElseAndroidSettings() {
    signIn();
    // With no Play Games app resolvable, Android settings open and the player is signed out.
    plugin.open_play_games_account_settings();
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
    assertTrue(((String) host.last("account_settings_result").get(1)).startsWith("Open Google"));
    assertFalse(plugin.is_player_authenticated());

    // A launcher activity for the Play Games package makes it resolvable, so the second call opens
    // that app instead.
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage("com.google.android.play.games");
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "com.google.android.play.games";
    info.activityInfo.name = "com.google.android.play.games.Main";
    shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(launcher, info);
    plugin.open_play_games_account_settings();
    assertEquals("com.google.android.play.games",
        shadowOf(host.activity).getNextStartedActivity().getComponent().getPackageName());
    assertEquals(List.of(true, "In Play Games, open Settings → Change account for games → The Ball. "
        + "Choose a profile, then return."), host.last("account_settings_result"));
  }

  @Test
  public void serverAuthCodeIsAnsweredForTheSignedInPlayer() {
    String id = signIn();
    plugin.request_server_auth_code(CLIENT, id, 5);
    host.idle();

    List<Object> result = host.last("server_auth_code_result");
    // The fake's code starts with 4/, followed by the player id and an empty error.
    assertEquals(List.of(5, true), result.subList(0, 2));
    assertTrue(((String) result.get(2)).startsWith("4/"));
    assertEquals(List.of(id, ""), result.subList(3, 5));
  }

  @Test
  public void serverAuthRejectsBadClientsOtherPlayersAndASecondRequestAndTimesOut() {
    String id = signIn();
    // Request 1 has a client id of the wrong form and 2 names another player, so both fail at
    // once; 3 stays pending, so 4 is refused as already in progress.
    plugin.request_server_auth_code("not-a-web-client", id, 1);
    plugin.request_server_auth_code(CLIENT, "g000", 2);
    PlayGames.signInClient = new GamesSignInClient() {
      @Override
      public Task<String> requestServerSideAccess(String clientId, boolean refresh) {
        return pending();
      }
    };
    plugin.request_server_auth_code(CLIENT, id, 3);
    plugin.request_server_auth_code(CLIENT, id, 4);
    host.idle();
    // Cancelling 3 frees the slot so that 5 starts and stays pending.
    plugin.cancel_server_auth_code(3);
    plugin.request_server_auth_code(CLIENT, id, 5);
    host.idle();
    // At 119 s only four results exist; at 120 s request 5 times out.
    host.advance(119_000);
    assertEquals(4, host.signals("server_auth_code_result").size());
    host.advance(1_000);

    List<List<Object>> results = host.signals("server_auth_code_result");
    assertEquals(List.of(1, false, "", "", "Community authentication is not configured yet."), results.get(0));
    assertEquals(List.of(2, false, "", "", "Connect Google Play Games to publish your level."), results.get(1));
    assertEquals(List.of(4, false, "", "", "Community authentication is already in progress."), results.get(2));
    assertEquals(List.of(3, false, "", "", "Community authentication was cancelled."), results.get(3));
    assertEquals(List.of(5, false, "", "", "Community authentication took too long. Try again."), results.get(4));
  }

  @Test
  public void serverAuthFailsWhenTheDeviceAccountIsNoLongerTheExpectedPlayer() {
    String id = signIn();
    // The device account changes after sign-in, so the plug-in's identity check fails the request.
    PlayGames.account = new Player("g999", "Someone Else");
    plugin.request_server_auth_code(CLIENT, id, 7);
    host.idle();
    assertEquals(List.of(7, false, "", "", "Your Google Play Games profile could not be verified. Try again."),
        host.last("server_auth_code_result"));
  }

  @Test
  public void submittedTimeShowsInTheWorldRanking() {
    String id = signIn();
    // Submits a rival's 70 s time through the fake client, then restores the account before the
    // plug-in's calls.
    Player me = PlayGames.account;
    PlayGames.account = new Player("g555", "Quick Rival");
    PlayGames.signInClient.signIn();
    PlayGames.leaderboardsClient.submitScoreImmediate(BOARD, 70_000);
    PlayGames.account = me;

    plugin.submit_leaderboard_score(BOARD, "83125", 1, id);
    // The slower 90000 still reports success, but the ranking keeps 83125.
    plugin.submit_leaderboard_score(BOARD, "90000", 2, id);
    host.idle();
    plugin.request_leaderboard_top(BOARD, 3, id);
    host.idle();

    assertEquals(List.of(List.of(1, true, ""), List.of(2, true, "")), host.signals("leaderboard_score_result"));
    assertEquals(List.of(3, true, "[{\"rank\":1,\"player_name\":\"Quick Rival\",\"milliseconds\":70000},"
        + "{\"rank\":2,\"player_name\":\"Ball Runner\",\"milliseconds\":83125}]", ""),
        host.last("leaderboard_top_result"));
  }

  @Test
  public void timesThatAreNotPositiveNumbersAreRefused() {
    String id = signIn();
    // A clock-style string and zero are both refused.
    plugin.submit_leaderboard_score(BOARD, "1:23", 1, id);
    plugin.submit_leaderboard_score(BOARD, "0", 2, id);
    host.idle();
    assertEquals(List.of(List.of(1, false, "This time could not be submitted."),
        List.of(2, false, "This time could not be submitted.")), host.signals("leaderboard_score_result"));
  }

  @Test
  public void rankingFailsForAWrongOrderAndIsCancelledOrTimesOut() {
    String id = signIn();
    // A board where larger is better is refused though it loads.
    answerTopScores(new Leaderboard(BOARD, Leaderboard.SCORE_ORDER_LARGER_IS_BETTER), 100);
    plugin.request_leaderboard_top(BOARD, 1, id);
    host.idle();
    // Ranks 1 and 2 hold 200 then 100, out of order for a smaller-is-better board, so it is
    // refused.
    answerTopScores(new Leaderboard(BOARD, Leaderboard.SCORE_ORDER_SMALLER_IS_BETTER), 200, 100);
    plugin.request_leaderboard_top(BOARD, 2, id);
    host.idle();
    // Request 3 is cancelled while pending; 4 never answers and fails after 30 s.
    answerTopScores(null);
    plugin.request_leaderboard_top(BOARD, 3, id);
    plugin.cancel_leaderboard_top(3);
    plugin.request_leaderboard_top(BOARD, 4, id);
    host.advance(30_000);

    List<List<Object>> results = host.signals("leaderboard_top_result");
    for (int index = 0; index < 4; index += 1) {
      assertEquals(List.of(index + 1, false, "[]", UNLOADED), results.get(index));
    }
  }

  @Test
  public void leaderboardScreenOpensAndReportsItsFailureCodes() {
    signIn();
    plugin.show_leaderboard(BOARD);
    host.idle();
    assertEquals(List.of(true, ""), host.last("leaderboard_ui_result"));
    IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
    assertEquals(7420, started.requestCode);
    assertEquals(BOARD, started.intent.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));

    // A network failure result maps to the connection message.
    shadowOf(host.activity).receiveResult(started.intent, GamesActivityResultCodes.RESULT_NETWORK_FAILURE, null);
    assertEquals(List.of(false, "Check your internet connection and try Google Play Games again."),
        host.last("leaderboard_ui_result"));
    // An empty board id still opens a screen; a reconnect-required result signs the player out.
    plugin.show_leaderboard("");
    host.idle();
    shadowOf(host.activity).receiveResult(shadowOf(host.activity).getNextStartedActivityForResult().intent,
        GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
    assertEquals(List.of(false, "Connect Google Play Games to view world rankings."), host.last("leaderboard_ui_result"));
    assertFalse(plugin.is_player_authenticated());
  }

  @Test
  public void leaderboardScreenTimesOutWhenItsIntentNeverComes() {
    signIn();
    // A leaderboard intent that never arrives fails after 30 s.
    PlayGames.leaderboardsClient = new LeaderboardsClient() {
      @Override
      public Task<Intent> getLeaderboardIntent(String id, int span, int collection) {
        return pending();
      }
    };
    plugin.show_leaderboard(BOARD);
    host.advance(30_000);
    assertEquals(List.of(false, "World rankings could not be loaded. Try again later."), host.last("leaderboard_ui_result"));
  }

  @Test
  public void unusableIdentitiesAndApiErrorsFailTheSignIn() {
    // A blank display name or an empty id both count as a profile that could not be loaded.
    for (Player player : List.of(new Player("g1", "  "), new Player("", "Named"))) {
      PlayGames.account = player;
      plugin.request_sign_in();
      host.idle();
      assertEquals(List.of(false, "Your Google Play Games profile could not be loaded. Try again."),
          host.last("sign_in_result"));
    }
    // Each status code maps to its own message.
    Object[][] cases = {
        {CommonStatusCodes.CANCELED, "Google Play Games connection was cancelled. You can keep playing offline."},
        {CommonStatusCodes.NETWORK_ERROR, "Check your internet connection and try Google Play Games again."},
        {CommonStatusCodes.DEVELOPER_ERROR, "Google Play Games is not available for this installation or account yet."},
        {CommonStatusCodes.INTERNAL_ERROR, "Google Play Games could not connect. Try again later."},
    };
    for (Object[] error : cases) {
      answerSignIn(Tasks.forException(new ApiException(new Status((Integer) error[0]))));
      plugin.request_sign_in();
      host.idle();
      assertEquals(List.of(false, error[1]), host.last("sign_in_result"));
    }
  }

  @Test
  public void signInTimesOutAfter120Seconds() {
    answerSignIn(pending());
    plugin.request_sign_in();
    // Still in progress at 119 s, failed at 120 s.
    host.advance(119_000);
    assertTrue(plugin.is_sign_in_in_progress());
    host.advance(1_000);
    assertEquals(List.of(false, "Google Play Games took too long to respond. Try again."), host.last("sign_in_result"));
  }

  @Test
  public void childModeAndAPendingRestartBlockGames() {
    // Child mode before a restart keeps Play Games off in the next process: sign-in fails at once
    // and no restart is required.
    plugin.set_privacy_mode("child");
    host = GodotHost.restart();
    plugin = host.plugin;
    plugin.initialize_services();
    plugin.set_privacy_mode("child");
    plugin.request_sign_in();
    assertEquals(List.of(false, "Online services are unavailable with your privacy settings."), host.last("sign_in_result"));
    assertFalse(plugin.is_privacy_restart_required());

    // Moving from standard to adult after signing in requires a restart, signs the player out and
    // blocks sign-in until then.
    plugin.set_privacy_mode("standard");
    signIn();
    plugin.set_privacy_mode("adult");
    host.idle();
    assertTrue(plugin.is_privacy_restart_required());
    assertEquals(List.of(), host.last("privacy_restart_required"));
    assertFalse(plugin.is_player_authenticated());
    plugin.request_sign_in();
    assertEquals(List.of(false, "Online services are unavailable with your privacy settings."), host.last("sign_in_result"));
  }
}
