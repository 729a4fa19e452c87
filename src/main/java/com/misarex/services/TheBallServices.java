/*
 * Connects a Godot game to Google Play Games, the Google Mobile Ads SDK and the User Messaging
 * Platform consent flow, exposing script-callable methods and reporting outcomes through signals.
 * Each feature is gated by a privacy mode and its own opt-in. Once a network SDK has started in
 * the process, turning services off sets a restart-required flag, because the SDK stays running.
 * Most work is deferred through runOnHostThread. Asynchronous callbacks compare counters captured
 * when a request began (privacy, identity, sign-in, ad-show, server-auth, top-scores and
 * leaderboard-UI generations) and drop results that no longer match. Timeouts and retries are
 * posted on a main-looper Handler, and sign-in eligibility is stored in shared preferences so the
 * constructor can start Play Games silently at the next launch.
 */
package com.misarex.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AgeRestrictedTreatment;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TheBallServices extends GodotPlugin {
	/**
	 * SIGN_IN_TIMEOUT_MS gives an identity refresh 2 minutes. AD_MAX_AGE_MS is 55 minutes, the age
	 * after which a cached full-screen ad is dropped and reloaded.
	 */
	private static final long SIGN_IN_TIMEOUT_MS = 120000, AD_MAX_AGE_MS = 3300000;
	/**
	 * AD_REWARDED and AD_INTERSTITIAL tag activeAdKind, where 0 means no ad. LEADERBOARD_REQUEST
	 * is the request code that onMainActivityResult uses to recognise the leaderboard screen.
	 */
	private static final int AD_REWARDED = 1, AD_INTERSTITIAL = 2, LEADERBOARD_REQUEST = 7420;
	/**
	 * SILENT_GAMES_ALLOWED is the current startup flag in this preference file. The three
	 * PREVIOUS_SIGN_IN keys are read only when that flag is absent.
	 */
	private static final String GAMES_PREFERENCES = "the_ball_play_games";
	private static final String SILENT_GAMES_ALLOWED = "silent_games_allowed";
	private static final String PREVIOUS_SIGN_IN = "previous_sign_in_success";
	private static final String PREVIOUS_SIGN_IN_ADULT = "previous_sign_in_adult";
	private static final String PREVIOUS_SIGN_IN_ELIGIBLE = "previous_sign_in_eligible";
	/**
	 * These are static, so they outlive a re-created plugin in the same process. gamesInitialized
	 * keeps PlayGamesSdk.initialize to at most one run, and previousGamesStartedAtStartup marks
	 * that the constructor started it from stored state.
	 */
	private static boolean gamesInitialized, previousGamesStartedAtStartup;
	/**
	 * Each is set once a Play Games or ads SDK has started in this process. After that, an opt-out
	 * demands a process restart instead of undoing the SDK.
	 */
	private static volatile boolean networkSdkStartedInProcess, adsSdkStartedInProcess;
	/**
	 * Fields read by script-callable getters are volatile, so those reads see values written by
	 * the deferred work.
	 */
	private volatile boolean started, gamesConfigured, gamesOptedIn, adsConfigured, adsOptedIn;
	private volatile boolean privacyRestartRequired, playerAuthenticated, interactiveSignIn;
	private volatile String playerName = "", playerId = "", privacyMode = "unknown";
	private boolean privacyModeApplied;
	private volatile boolean hostResumed;
	private boolean consentUpdating, adsInitializing, adsInitialized;

	private boolean interstitialLoading;
	private ConsentInformation consentInformation;
	/**
	 * privacyGeneration changes on every privacy change, ad opt-out, privacy-options form or
	 * destroy, and invalidates consent and ad callbacks. identityGeneration changes whenever the
	 * signed-in player changes, and invalidates leaderboard and server-auth work.
	 */
	private int privacyGeneration, identityGeneration;
	private final AdDiagnosticError consentDiagnosticError = new AdDiagnosticError();
	private final AdDiagnosticError rewardedDiagnosticError = new AdDiagnosticError();
	private final AdDiagnosticError interstitialDiagnosticError = new AdDiagnosticError();
	private JSONArray adapterDiagnostics = new JSONArray();
	private volatile String adDiagnostics = "{}";
	private String rewardedUnit = "", interstitialUnit = "";
	private volatile EditorBannerSlot editorBanner;
	private String editorBannerUnit = "", editorBannerSafeArea = "[]";
	private boolean editorBannerPreviewEnabled, editorBannerRequested, editorBannerSafeAreaQueued;
	private double editorBannerX, editorBannerY, editorBannerWidth, editorBannerHeight;
	private JSONObject lastBannerDiagnosticError;
	private int lastBannerLoadAttempts;
	/**
	 * activeAdRequest is -1 and activeAdKind is 0 while no full-screen ad is showing.
	 * adShowGeneration is bumped on each show and on each cancellation.
	 */
	private int activeAdRequest = -1, activeAdKind, adShowGeneration, serverAuthGeneration;
	private int activeServerAuthRequest = -1;
	private Runnable serverAuthTimeout;
	private boolean leaderboardUiInProgress;
	private Runnable leaderboardUiTimeout, signInTimeout;
	private boolean topScoresInProgress;
	private int topScoresGeneration, topScoresRequest;
	private Runnable topScoresTimeout;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int interstitialLoadAttempts, leaderboardUiGeneration, identityRefreshGeneration;
	/**
	 * These are held as fields so the same Runnable instance can be posted and later removed from
	 * the handler.
	 */
	private final Runnable retryRewardedLoad = this::loadRewarded, retryInterstitialLoad = this::loadInterstitial;
	private boolean adDiagnosticsQueued;
	private final Runnable retryConsentUpdate = this::retryConsentUpdate;
	private boolean consentRetryNeeded;
	private int consentRetryAttempt;
	private volatile boolean identityRefreshInProgress;
	private volatile boolean restoringPreviousSignIn;
	private final PcInputMapping pcInputMapping = new PcInputMapping();
	private volatile InterstitialAd interstitialAd;

	private volatile RewardedAd rewardedAd;
	private volatile boolean showingAd, privacyOptionsRequired;

	/**
	 * Level file import, save and share are delegated to this object, and its results are emitted
	 * as level_file_result with the request id.
	 */
	private final LevelFileTransfer files = new LevelFileTransfer(
			this::getActivity, (requestId, diagnostic) -> emitSignal("level_file_result", requestId, diagnostic));

	public TheBallServices(Godot godot) {
		super(godot);
		// This runs during construction, before initialize_services, so a returning player's Play
		// Games SDK can start as early as possible.
		initializePreviousGamesAtStartup(godot.getContext());
	}

	@Override
	public String getPluginName() {
		return "TheBallServices";
	}

	@Override
	public Set<SignalInfo> getPluginSignals() {
		// Every emitSignal call below uses one of these names with the argument types listed here.
		return new HashSet<>(Arrays.asList(
			new SignalInfo("identity_changed", Boolean.class, String.class),
			new SignalInfo("sign_in_result", Boolean.class, String.class),
			new SignalInfo("previous_sign_in_restored", Boolean.class),
			new SignalInfo("account_settings_result", Boolean.class, String.class),
			new SignalInfo("ads_availability_changed", Boolean.class),
			new SignalInfo("ads_diagnostics_changed", String.class),
			new SignalInfo("privacy_options_changed", Boolean.class),
			new SignalInfo("privacy_restart_required"),
			new SignalInfo("reward_earned", Integer.class),
			new SignalInfo("reward_shown", Integer.class),
			new SignalInfo("reward_closed", Integer.class),
			new SignalInfo("reward_failed", Integer.class, String.class),
			new SignalInfo("interstitial_availability_changed", Boolean.class),
			new SignalInfo("interstitial_shown", Integer.class),
			new SignalInfo("interstitial_closed", Integer.class),
			new SignalInfo("interstitial_failed", Integer.class, String.class),
			new SignalInfo("editor_banner_visibility_changed", Boolean.class),
			new SignalInfo("editor_banner_impression"),
			new SignalInfo("level_file_result", Integer.class, String.class),
			new SignalInfo("leaderboard_score_result", Integer.class, Boolean.class, String.class),
			new SignalInfo("leaderboard_ui_result", Boolean.class, String.class),
			new SignalInfo("leaderboard_top_result", Integer.class, Boolean.class, String.class, String.class),
			new SignalInfo("server_auth_code_result", Integer.class, Boolean.class, String.class, String.class, String.class)));
	}

	@UsedByGodot
	public void initialize_services() {
		// Manifest metadata is read once. Later calls do nothing until onMainDestroy clears
		// started.
		runOnHostThread(this::initializeMetadata);
	}

	private void initializeMetadata() {
		// An activity is needed for the metadata and the television check. Without one, started
		// stays false, so a later call tries again.
		if (started || getActivity() == null)
			return;

		started = true;
		Bundle metadata = applicationMetadata();
		gamesConfigured = metadata.getBoolean("com.misarex.services.PLAY_GAMES_ENABLED", false);
		rewardedUnit = adUnit(metadata, "REWARDED_AD_UNIT");
		interstitialUnit = adUnit(metadata, "INTERSTITIAL_AD_UNIT");
		editorBannerUnit = adUnit(metadata, "EDITOR_BANNER_AD_UNIT");
		editorBannerPreviewEnabled = metadata.getBoolean(
				"com.misarex.services.EDITOR_BANNER_PREVIEW_ENABLED", false);
		// Ads count as configured only when all of these hold: the AdMob flag is set, at least one
		// unit is valid (the banner unit only when its preview is enabled), and the device is not
		// a television.
		adsConfigured = metadata.getBoolean("com.misarex.services.ADMOB_ENABLED", false)
				&& (!rewardedUnit.isEmpty() || !interstitialUnit.isEmpty()
						|| (editorBannerPreviewEnabled && !editorBannerUnit.isEmpty()))
				&& !DeviceCapabilities.isTelevision(getActivity());
		refreshAdDiagnostics();
	}

	private static String adUnit(Bundle metadata, String key) {
		String value = metadata.getString("com.misarex.services." + key, "");
		// Only IDs of the form ca-app-pub- plus 16 digits, a slash and 10 digits are kept.
		// Anything else, including null, becomes "", which disables that format.
		return value != null && value.matches("ca-app-pub-[0-9]{16}/[0-9]{10}") ? value : "";
	}

	@UsedByGodot
	public void setPrivacyMode(String mode) {
		set_privacy_mode(mode);
	}

	@UsedByGodot
	public void set_privacy_mode(String mode) {
		// Null or unrecognised modes collapse to "unknown", which blocks online services just as
		// "child" does.
		String requestedMode = "standard".equals(mode) ? "standard"
				: "adult".equals(mode) ? "adult" : "child".equals(mode) ? "child" : "unknown";
		runOnHostThread(() -> {
			// This is true only for the first mode report after the constructor started Play Games
			// from stored state. That report decides whether the early start may stand.
			boolean restorePreviousServices = previousGamesStartedAtStartup && !privacyModeApplied;
			privacyModeApplied = true;
			// On every call, even when nothing else changes, this stores whether the mode permits
			// a silent Play Games start at the next launch.
			rememberGamesEligibility(onlineModeAllowed(requestedMode));
			// Repeating the current mode is a no-op, with one exception: the first report after an
			// early start, when the mode disallows online use. For example, if stored state
			// started Play Games and the first report is "unknown", execution continues and tears
			// services down.
			if (requestedMode.equals(privacyMode) && (!restorePreviousServices || onlineModeAllowed(requestedMode)))
				return;

			privacyMode = requestedMode;
			// Bumping both generations makes every pending consent, ad, leaderboard and
			// server-auth callback captured before this point discard its result.
			privacyGeneration += 1;
			cancelConsentRetry();
			requestAdDiagnostics();
			identityGeneration += 1;
			cancelServerAuth("Online services were turned off.");
			cancelTopScores("Connect Google Play Games to view world rankings.");

			// Everything is torn down in three cases: the new mode is offline, a network SDK
			// already runs (unless this is the first report confirming an early start), or a
			// restart is already pending. For example, an early start followed by a first report
			// of "standard" skips this block, but a later switch from "standard" to "adult" enters
			// it.
			if (!onlineModeAllowed(requestedMode)
					|| (networkSdkStartedInProcess && !restorePreviousServices) || privacyRestartRequired) {
				cancelIdentityRefresh();
				leaderboardUiGeneration += 1;
				leaderboardUiInProgress = false;
				cancelLeaderboardUiTimeout();
				gamesOptedIn = false;
				rememberPreviousSignIn(false);
				adsOptedIn = false;
				consentUpdating = false;
				discardAdLoads();
				setIdentity(false, "", "");
				privacyOptionsRequired = false;
				emitSignal("privacy_options_changed", false);
				cancelActiveAd("Online services were turned off.");
				// The restart signal is emitted once. privacyRestartRequired then stays true for
				// the rest of the process and blocks onlineAllowed and advertisingPrivacyAllowed.
				if (networkSdkStartedInProcess && !privacyRestartRequired) {
					privacyRestartRequired = true;
					emitSignal("privacy_restart_required");
				}
			}
		});
	}

	@UsedByGodot
	public boolean is_privacy_restart_required() {
		return privacyRestartRequired;
	}

	@UsedByGodot
	public void close_for_privacy_change() {
		runOnHostThread(() -> {
			if (!privacyRestartRequired || getActivity() == null)
				return;

			// The task is removed first and the process is killed 200 ms later on the handler. The
			// next launch then starts with no SDK running and rereads the stored eligibility.
			getActivity().finishAndRemoveTask();
			handler.postDelayed(
					() -> android.os.Process.killProcess(android.os.Process.myPid()),
					200);
		});
	}

	/**
	 * Only these two modes allow Play Games. Advertising, below, also accepts "child".
	 */
	private static boolean onlineModeAllowed(String mode) {
		return "standard".equals(mode) || "adult".equals(mode);
	}

	private boolean onlineAllowed() {
		return started && onlineModeAllowed(privacyMode) && !privacyRestartRequired;
	}

	private boolean gamesAllowed() {
		return onlineAllowed() && gamesConfigured && gamesOptedIn;
	}

	private boolean advertisingPrivacyAllowed() {
		// Unlike onlineAllowed, this accepts "child". Consent is then requested with the under-age
		// tag, and ads use child-directed treatment.
		return started && (onlineModeAllowed(privacyMode) || "child".equals(privacyMode))
				&& !privacyRestartRequired;
	}

	private boolean adsAllowed() {
		return advertisingPrivacyAllowed() && adsConfigured && adsOptedIn;
	}

	@UsedByGodot
	public boolean is_ads_configured() {
		return adsConfigured;
	}

	@UsedByGodot
	public boolean is_rewarded_ads_configured() {
		return adsConfigured && rewardedUnit != null && !rewardedUnit.isEmpty();
	}

	@UsedByGodot
	public boolean is_television_device() {
		return DeviceCapabilities.isTelevision(getActivity());
	}

	@UsedByGodot
	public boolean is_play_games_pc_device() {
		return DeviceCapabilities.isPlayGamesPc(getActivity());
	}

	@UsedByGodot
	public void update_pc_input_map(String snapshot) {
		// The current activity, which may be null, is passed to PcInputMapping along with the
		// snapshot.
		runOnHostThread(() -> pcInputMapping.update(getActivity(), snapshot));
	}

	@UsedByGodot
	public void enable_rewarded_ads() {
		enable_ads();
	}

	@UsedByGodot
	public void enable_ads() {
		runOnHostThread(() -> {
			initializeMetadata();
			// A blocked call only refreshes diagnostics and leaves adsOptedIn unchanged, so a
			// later call can opt in once the blocker clears.
			if (!advertisingPrivacyAllowed() || !adsConfigured || getActivity() == null
					|| showingAd || consentUpdating) {
				refreshAdDiagnostics();
				return;
			}

			adsOptedIn = true;
			handler.removeCallbacks(retryConsentUpdate);
			// When consent already permits ads, no new consent request is made, and updateConsent
			// goes straight to initialising or loading.
			if (consentInformation != null && consentInformation.canRequestAds()) {
				updateConsent(privacyGeneration);
				return;
			}

			int generation = privacyGeneration;
			Activity activity = getActivity();
			// These are marked before the consent request, which uses the network. From here on,
			// an opt-out needs a restart.
			networkSdkStartedInProcess = true;
			adsSdkStartedInProcess = true;
			consentUpdating = true;
			refreshAdDiagnostics();
			consentInformation = UserMessagingPlatform.getConsentInformation(activity);
			ConsentRequestParameters parameters = new ConsentRequestParameters.Builder()
					.setTagForUnderAgeOfConsent("child".equals(privacyMode))
					.build();
			// The generation and activity are captured so a callback that arrives after a privacy
			// change or an activity swap does nothing.
			consentInformation.requestConsentInfoUpdate(activity, parameters, () -> {
				if (!adsAllowed() || generation != privacyGeneration || getActivity() != activity)
					return;

				UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, loadError -> {
					if (generation != privacyGeneration)
						return;
					// This is cleared before updateConsent, which returns early while
					// consentUpdating is set.
					consentUpdating = false;
					if (loadError != null) {
						consentDiagnosticError.set(loadError.getErrorCode(),
								"UMP", loadError.getMessage());
					} else {
						consentDiagnosticError.clear();
					}
					// updateConsent runs even after a form error, because consent from an earlier
					// session may still allow ad requests.
					updateConsent(generation);
					if (loadError != null) {
						scheduleConsentRetry(generation);
					} else {
						cancelConsentRetry();
					}
					refreshAdDiagnostics();
				});
			}, requestError -> {
				// A request failure clears the updating flag, records the UMP error for
				// diagnostics, and schedules a retry with backoff.
				if (generation != privacyGeneration)
					return;
				consentUpdating = false;
				consentDiagnosticError.set(requestError.getErrorCode(),
						"UMP", requestError.getMessage());
				updateConsent(generation);
				scheduleConsentRetry(generation);
				refreshAdDiagnostics();
			});
		});
	}

	private void scheduleConsentRetry(int generation) {
		// A retry is scheduled only when ads are still wanted under the same generation and
		// consent still blocks ad requests.
		if (!adsAllowed() || generation != privacyGeneration
				|| consentInformation == null || consentInformation.canRequestAds())
			return;

		consentRetryNeeded = true;
		// The delay doubles from 30 s per attempt and is capped at 5 minutes. Attempts 0 to 4 give
		// 30, 60, 120, 240 and 300 s (480 s clipped), and the counter stays at 4 afterwards, so
		// every later retry waits 300 s.
		long delay = Math.min(300000, 30000 << Math.min(consentRetryAttempt, 4));
		consentRetryAttempt = Math.min(consentRetryAttempt + 1, 4);
		// Removing the callback before posting it keeps at most one retry pending.
		handler.removeCallbacks(retryConsentUpdate);
		handler.postDelayed(retryConsentUpdate, delay);
	}

	private void retryConsentUpdate() {
		// A retry that falls due while paused or during a full-screen ad is skipped here.
		// onMainResume calls this again while consentRetryNeeded is still set.
		if (!consentRetryNeeded || !adsAllowed() || !hostResumed || consentUpdating || showingAd)
			return;
		enable_ads();
	}

	private void cancelConsentRetry() {
		// Resetting the attempt counter makes the next failure start again at 30 s.
		consentRetryNeeded = false;
		consentRetryAttempt = 0;
		handler.removeCallbacks(retryConsentUpdate);
	}

	@UsedByGodot
	public void disable_ads() {
		runOnHostThread(() -> {
			// Bumping privacyGeneration drops any consent or ad load still in flight.
			adsOptedIn = false;
			privacyGeneration += 1;
			cancelConsentRetry();
			consentUpdating = false;
			discardAdLoads();
			cancelActiveAd("Advertising was turned off.");
			privacyOptionsRequired = false;
			emitSignal("privacy_options_changed", false);
			// Once the ads SDK has started in this process, opting out cannot stop it, so a
			// restart is requested.
			if (adsSdkStartedInProcess && !privacyRestartRequired) {
				privacyRestartRequired = true;
				emitSignal("privacy_restart_required");
			}
		});
	}

	@Override
	public void onMainResume() {
		super.onMainResume();
		// This is set before the started check, so pauses and resumes that happen before
		// initialize_services are still tracked.
		hostResumed = true;
		if (!started)
			return;
		runOnHostThread(() -> {
			// A silent identity refresh is skipped while a server auth request is pending, because
			// a refresh could change identityGeneration, which that request checks.
			if (gamesAllowed() && activeServerAuthRequest < 0)
				refreshIdentity(false);
			// A pending consent retry takes priority over loading ads, because loads need consent
			// that permits ad requests.
			if (consentRetryNeeded)
				retryConsentUpdate();
			else if (adsAllowed() && adsInitialized && !consentUpdating)
				loadAds();
			refreshAdDiagnostics();
		});
	}

	@Override
	public void onMainPause() {
		// This is cleared before the banner refresh, so canLoadAd, which requires hostResumed,
		// reports false while paused.
		hostResumed = false;
		runOnHostThread(() -> {
			refreshEditorBanner();
			refreshAdDiagnostics();
		});
		super.onMainPause();
	}

	@Override
	public void onMainDestroy() {
		hostResumed = false;
		editorBannerRequested = false;
		pcInputMapping.destroy();
		cancelServerAuth("Community authentication was interrupted.");
		cancelTopScores("World rankings could not be loaded. Check your connection and try again.");
		files.destroy();
		// With started false, every allowance check fails, and initialize_services may read
		// metadata again for a new activity.
		started = false;
		identityGeneration += 1;
		cancelIdentityRefresh();
		leaderboardUiGeneration += 1;
		leaderboardUiInProgress = false;
		cancelLeaderboardUiTimeout();
		privacyGeneration += 1;
		cancelConsentRetry();
		consentUpdating = false;
		discardAdLoads();
		// This block is locked like setIdentity and get_player_identity_snapshot, so a snapshot
		// never mixes old and cleared fields.
		synchronized (this) {
			playerAuthenticated = false;
			playerName = "";
			playerId = "";
		}
		cancelActiveAd("The ad was interrupted.");
		super.onMainDestroy();
	}

	@UsedByGodot
	public boolean is_player_authenticated() {
		// This reports false during an interactive sign-in or a restore, even if a player was set
		// earlier, so scripts do not act on an identity that is being replaced.
		return gamesAllowed() && playerAuthenticated && !interactiveSignIn && !restoringPreviousSignIn;
	}

	@UsedByGodot
	public boolean is_identity_refresh_in_progress() {
		return gamesAllowed() && identityRefreshInProgress;
	}

	@UsedByGodot
	public boolean is_sign_in_in_progress() {
		return is_identity_refresh_in_progress();
	}

	@UsedByGodot
	public String get_player_display_name() {
		return is_player_authenticated() ? playerName : "";
	}

	@UsedByGodot
	public String get_player_id() {
		return is_player_authenticated() ? playerId : "";
	}

	/**
	 * The method is synchronized with setIdentity, so the five fields describe one identity. A
	 * JSON error returns "{}".
	 */
	@UsedByGodot
	public synchronized String get_player_identity_snapshot() {
		JSONObject snapshot = new JSONObject();
		try {
			snapshot.put("configured", gamesConfigured);
			snapshot.put("authenticated", is_player_authenticated());
			snapshot.put("refreshing", is_identity_refresh_in_progress());
			snapshot.put("display_name", get_player_display_name());
			snapshot.put("player_id", get_player_id());
		} catch (JSONException error) {
			return "{}";
		}
		return snapshot.toString();
	}

	@UsedByGodot
	public boolean is_play_games_configured() {
		return gamesConfigured;
	}

	@UsedByGodot
	public void request_sign_in() {
		runOnHostThread(() -> {
			initializeMetadata();
			// Privacy is checked before configuration, so a blocked mode gets the privacy message
			// even when Play Games is not configured.
			if (!onlineAllowed()) {
				emitSignal("sign_in_result", false, "Online services are unavailable with your privacy settings.");
				return;
			}
			if (!gamesConfigured || getActivity() == null) {
				emitSignal("sign_in_result", false, "Google Play Games is not available in this version.");
				return;
			}

			// A second request while an interactive sign-in runs is ignored. The first request
			// will emit sign_in_result.
			if (interactiveSignIn)
				return;

			try {
				// The opt-in is set before initialising because refreshIdentity returns early
				// unless gamesAllowed() holds.
				gamesOptedIn = true;
				initializeGames();
				refreshIdentity(true);
			} catch (Exception error) {
				cancelIdentityRefresh();
				setIdentity(false, "", "");
				emitSignal(
						"sign_in_result",
						false,
						gamesErrorMessage(error, "Google Play Games could not connect. Try again later."));
			}
		});
	}

	@UsedByGodot
	public void restore_previous_sign_in() {
		runOnHostThread(() -> {
			// Overlapping restore requests are ignored, and the one already running emits
			// previous_sign_in_restored.
			if (restoringPreviousSignIn)
				return;

			try {
				initializeMetadata();
				Activity activity = getActivity();
				if (!onlineAllowed() || !gamesConfigured || activity == null
						|| activity.isFinishing() || activity.isDestroyed() || identityRefreshInProgress) {
					emitSignal("previous_sign_in_restored", false);
					return;
				}

				// A player who is already signed in counts as restored without contacting Play
				// Games.
				if (gamesAllowed() && playerAuthenticated) {
					emitSignal("previous_sign_in_restored", true);
					return;
				}
				// When the SDK was not started in this process, restore does not start it. It
				// records eligibility as true so the constructor may start it at the next launch,
				// and reports false.
				if (!gamesInitialized && !previousGamesStartedAtStartup) {
					rememberGamesEligibility(true);
					emitSignal("previous_sign_in_restored", false);
					return;
				}

				gamesOptedIn = true;
				initializeGames();
				// This non-interactive path checks existing authentication. The restoring flag
				// makes finishIdentityRefresh emit previous_sign_in_restored.
				refreshIdentity(false, true);
			} catch (Exception error) {
				// Passing false suppresses the cancellation report, so previous_sign_in_restored
				// is emitted exactly once, just below.
				cancelIdentityRefresh(false);
				setIdentity(false, "", "");
				emitSignal("previous_sign_in_restored", false);
			}
		});
	}

	@UsedByGodot
	public void open_play_games_account_settings() {
		runOnHostThread(() -> {
			initializeMetadata();
			Activity activity = getActivity();
			if (!onlineAllowed() || !gamesConfigured || activity == null) {
				emitSignal(
						"account_settings_result",
						false,
						"Google Play Games account settings are unavailable on this device.");
				return;
			}

			try {
				PackageManager packageManager = activity.getPackageManager();
				// The Play Games app is preferred. When it is not installed, the general Settings
				// screen opens and the message describes a path through it instead.
				Intent intent = packageManager.getLaunchIntentForPackage(
						"com.google.android.play.games");
				boolean playGamesAvailable = intent != null;
				if (intent == null) {
					intent = new Intent(Settings.ACTION_SETTINGS);
				}
				// The current identity is dropped before leaving the app because the player may
				// choose another account. onMainResume then refreshes silently.
				cancelIdentityRefresh();
				cancelServerAuth("Google Play Games account selection is in progress.");
				setIdentity(false, "", "");
				activity.startActivity(intent);
				emitSignal(
						"account_settings_result",
						true,
						playGamesAvailable
								? "In Play Games, open Settings → Change account for games → "
										+ "The Ball. Choose a profile, then return."
								: "Open Google → All services → Play Games → Sign in account. "
										+ "Change the account for The Ball, then return.");
			} catch (RuntimeException error) {
				emitSignal(
						"account_settings_result",
						false,
						"Google Play Games account settings could not open. Try Android Settings → "
								+ "Google → Play Games.");
			}
		});
	}

	private void initializeGames() {
		// The static flag keeps a startup initialisation from being repeated.
		if (gamesInitialized)
			return;

		// The flag is set before initialising, so even a failed start counts as an SDK in this
		// process for the restart rule.
		networkSdkStartedInProcess = true;
		PlayGamesSdk.initialize(getActivity().getApplicationContext());
		gamesInitialized = true;
	}

	// Starts Google Play Games at process creation only when the stored state allows a
	// silent sign-in and the application enables Play Games.
	static void initializePreviousGamesAtStartup(Context context) {
		// This runs at most once per process. A null context, missing metadata, a disabled flag or
		// any exception all leave Play Games uninitialised.
		if (context == null || gamesInitialized)
			return;

		try {
			SharedPreferences preferences = context.getSharedPreferences(
					GAMES_PREFERENCES, Context.MODE_PRIVATE);
			// Stored eligibility is checked before the manifest is read.
			if (!startupGamesEligible(preferences))
				return;
			ApplicationInfo application = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (application.metaData == null
					|| !application.metaData.getBoolean(
							"com.misarex.services.PLAY_GAMES_ENABLED", false))
				return;

			networkSdkStartedInProcess = true;
			previousGamesStartedAtStartup = true;
			PlayGamesSdk.initialize(context.getApplicationContext());
			gamesInitialized = true;
		} catch (Exception ignored) {
		}
	}

	private static boolean startupGamesEligible(SharedPreferences preferences) {
		if (preferences == null)
			return false;
		// The explicit flag, written by rememberGamesEligibility on each mode report, overrides
		// the older fields.
		if (preferences.contains(SILENT_GAMES_ALLOWED))
			return preferences.getBoolean(SILENT_GAMES_ALLOWED, false);

		// Without the explicit flag, eligibility is derived from the older sign-in
		// fields; a state with none of them stored is treated as eligible.
		if (!preferences.contains(PREVIOUS_SIGN_IN)
				&& !preferences.contains(PREVIOUS_SIGN_IN_ELIGIBLE)
				&& !preferences.contains(PREVIOUS_SIGN_IN_ADULT))
			return true;
		// When older fields are present, startup needs a recorded successful sign-in that was also
		// eligible. For example, PREVIOUS_SIGN_IN true with PREVIOUS_SIGN_IN_ELIGIBLE false gives
		// false.
		return preferences.getBoolean(PREVIOUS_SIGN_IN, false)
				&& previousSignInEligible(preferences);
	}

	private boolean rememberGamesEligibility(boolean allowed) {
		try {
			Activity activity = getActivity();
			// commit() writes synchronously, so the flag is on disk before a possible kill from
			// close_for_privacy_change. The method returns false when there is no activity or the
			// write fails.
			if (activity != null && activity.getSharedPreferences(GAMES_PREFERENCES,
					Context.MODE_PRIVATE).edit().putBoolean(SILENT_GAMES_ALLOWED, allowed).commit())
				return true;
		} catch (RuntimeException ignored) {
		}
		return false;
	}

	private static boolean previousSignInEligible(SharedPreferences preferences) {
		// The eligible key falls back to the adult flag, and to true when neither key exists.
		return preferences.getBoolean(
				PREVIOUS_SIGN_IN_ELIGIBLE,
				preferences.getBoolean(PREVIOUS_SIGN_IN_ADULT, true));
	}

	// Records the sign-in outcome together with whether the current privacy mode allowed it.
	private void rememberPreviousSignIn(boolean authenticated) {
		try {
			Activity activity = getActivity();
			SharedPreferences preferences = activity == null ? null : activity.getSharedPreferences(
					GAMES_PREFERENCES, Context.MODE_PRIVATE);
			// The write is asynchronous through apply(). The eligible and adult flags can be true
			// only when the sign-in itself succeeded.
			if (preferences != null)
				preferences.edit()
						.putBoolean(PREVIOUS_SIGN_IN, authenticated)
						.putBoolean(PREVIOUS_SIGN_IN_ELIGIBLE,
								authenticated && onlineModeAllowed(privacyMode))
						.putBoolean(PREVIOUS_SIGN_IN_ADULT,
								authenticated && "adult".equals(privacyMode))
						.apply();
		} catch (RuntimeException ignored) {
		}
	}

	@UsedByGodot
	public boolean is_rewarded_ad_loaded() {
		// An ad is ready when ads are allowed, one is cached and under 55 minutes old, and neither
		// a full-screen ad nor a consent update is active.
		return adsAllowed() && rewardedAd != null && freshAd(rewardedLoadedAt) && !showingAd && !consentUpdating;
	}

	@UsedByGodot
	public boolean is_interstitial_ad_loaded() {
		return adsAllowed() && interstitialAd != null && freshAd(interstitialLoadedAt)
				&& !showingAd && !consentUpdating;
	}

	@UsedByGodot
	public boolean is_ad_showing() {
		return showingAd;
	}

	@UsedByGodot
	public void set_editor_banner_visible(boolean visible) {
		runOnHostThread(() -> {
			// The request is remembered, so pause, resume and ad loads can recreate the banner
			// later without another call.
			editorBannerRequested = visible;
			if (!visible) {
				destroyEditorBanner();
				return;
			}
			refreshEditorBanner();
		});
	}

	@UsedByGodot
	public boolean is_editor_banner_visible() {
		return adsAllowed() && editorBanner != null && editorBanner.isVisible();
	}

	@UsedByGodot
	public String get_ad_diagnostics() {
		// The last built snapshot is returned at once. The queued refresh may replace it and emit
		// ads_diagnostics_changed afterwards.
		requestAdDiagnostics();
		return adDiagnostics;
	}

	private synchronized void requestAdDiagnostics() {
		// Calls are coalesced: while one refresh is queued, further calls add nothing.
		if (adDiagnosticsQueued)
			return;
		adDiagnosticsQueued = true;
		runOnHostThread(() -> {
			// The flag is cleared before refreshing, so a request made during the refresh queues
			// another one.
			synchronized (this) {
				adDiagnosticsQueued = false;
			}
			refreshAdDiagnostics();
		});
	}

	private void refreshAdDiagnostics() {
		try {
			// Library consent constants are mapped to strings. With no consent object yet, the
			// status is "unknown".
			boolean canRequestAds = consentInformation != null
					&& consentInformation.canRequestAds();
			String consentStatus = "unknown";
			if (consentInformation != null) {
				switch (consentInformation.getConsentStatus()) {
					case ConsentInformation.ConsentStatus.NOT_REQUIRED -> consentStatus = "not_required";
					case ConsentInformation.ConsentStatus.REQUIRED -> consentStatus = "required";
					case ConsentInformation.ConsentStatus.OBTAINED -> consentStatus = "obtained";
					default -> consentStatus = "unknown";
				}
			}
			boolean tv = DeviceCapabilities.isTelevision(getActivity());
			// The reason is the first failed check in this order, so it names the earliest
			// blocker. For example, a started, configured phone in "child" mode that never called
			// enable_ads reports "not_enabled", and after opting in while the form is still open
			// it reports "consent_updating".
			String blocked = !started ? "not_started"
					: tv ? "unsupported_tv"
					: !adsConfigured ? "not_configured"
					: privacyRestartRequired ? "privacy_restart"
					: !advertisingPrivacyAllowed() ? "privacy_mode"
					: !adsOptedIn ? "not_enabled"
					: consentUpdating ? "consent_updating"
					: !canRequestAds ? (consentDiagnosticError.present() ? "consent_error" : "consent_required")
					: adsInitializing ? "sdk_initializing"
					: !adsInitialized ? "sdk_not_initialized"
					: !hostResumed ? "background"
					: showingAd ? "fullscreen" : "none";
			JSONObject banner;
			// Without a live slot, placeholder fields are used along with the attempt count and
			// error saved by destroyEditorBanner.
			if (editorBanner != null) {
				banner = editorBanner.diagnostics();
			} else {
				banner = new JSONObject()
						.put("loading", false)
						.put("loaded", false)
						.put("visible", false)
						.put("placement_valid", false)
						.put("allowed", canLoadAd(getActivity()))
						.put("load_attempts", lastBannerLoadAttempts)
						.put("last_error", lastBannerDiagnosticError == null
								? new AdDiagnosticError().json() : lastBannerDiagnosticError);
			}
			banner.put("requested", editorBannerRequested)
					.put("created", editorBanner != null)
					.put("enabled", editorBannerPreviewEnabled);
			String snapshot = new JSONObject()
					.put("app", appDiagnostics())
					.put("configured", new JSONObject()
							.put("admob", adsConfigured)
							.put("rewarded", !rewardedUnit.isEmpty())
							.put("interstitial", !interstitialUnit.isEmpty())
							.put("banner", !editorBannerUnit.isEmpty())
							.put("banner_enabled", editorBannerPreviewEnabled)
							.put("television", tv))
					.put("eligibility", new JSONObject()
							.put("started", started)
							.put("mode", privacyMode)
							.put("enabled", adsOptedIn)
							.put("allowed", adsAllowed())
							.put("resumed", hostResumed)
							.put("restart_required", privacyRestartRequired))
					.put("consent", new JSONObject()
							.put("status", consentStatus)
							.put("can_request_ads", canRequestAds)
							.put("form_available", consentInformation != null
									&& consentInformation.isConsentFormAvailable())
							.put("updating", consentUpdating)
							.put("retry_needed", consentRetryNeeded)
							.put("retry_attempt", consentRetryAttempt)
							.put("last_error", consentDiagnosticError.json()))
					.put("sdk", new JSONObject()
							.put("initializing", adsInitializing)
							.put("initialized", adsInitialized)
							.put("adapters", adapterDiagnostics))
					.put("rewarded", new JSONObject()
							.put("loading", rewardedLoading)
							.put("cached", rewardedAd != null)
							.put("fresh", rewardedAd != null && freshAd(rewardedLoadedAt))
							.put("ready", is_rewarded_ad_loaded())
							.put("load_attempts", rewardedLoadAttempts)
							.put("last_error", rewardedDiagnosticError.json()))
					.put("interstitial", new JSONObject()
							.put("loading", interstitialLoading)
							.put("cached", interstitialAd != null)
							.put("fresh", interstitialAd != null && freshAd(interstitialLoadedAt))
							.put("ready", is_interstitial_ad_loaded())
							.put("load_attempts", interstitialLoadAttempts)
							.put("last_error", interstitialDiagnosticError.json()))
					.put("banner", banner)
					.put("showing", showingAd)
					.put("blocked_reason", blocked)
					.toString();
			// The signal is emitted only when the serialised snapshot differs, so repeated
			// refreshes with no change stay silent.
			if (snapshot != null && !snapshot.equals(adDiagnostics)) {
				adDiagnostics = snapshot;
				emitSignal("ads_diagnostics_changed", snapshot);
			}
		} catch (RuntimeException | JSONException ignored) {
		}
	}

	private JSONObject appDiagnostics() throws JSONException {
		String versionName = "";
		long versionCode = 0;
		boolean debuggable = false;
		try {
			Activity activity = getActivity();
			if (activity != null) {
				PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(
						activity.getPackageName(), 0);
				if (packageInfo.versionName != null)
					versionName = packageInfo.versionName;
				// getLongVersionCode exists from API 28. Older devices use the int versionCode.
				versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
						? packageInfo.getLongVersionCode()
						: packageInfo.versionCode;
				debuggable = (activity.getApplicationInfo().flags
						& ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			}
		} catch (RuntimeException | PackageManager.NameNotFoundException ignored) {
		}
		// Lookup failures leave the defaults "", 0 and false instead of failing the whole
		// snapshot.
		return new JSONObject()
				.put("version_name", versionName)
				.put("version_code", versionCode)
				.put("debuggable", debuggable);
	}

	@UsedByGodot
	public void set_editor_banner_area(double x, double y, double width, double height) {
		runOnHostThread(() -> {
			// The area is stored even without a slot, so a slot created later is placed at it.
			editorBannerX = x;
			editorBannerY = y;
			editorBannerWidth = width;
			editorBannerHeight = height;
			if (editorBanner != null) {
				editorBanner.setArea(x, y, width, height);
				return;
			}
			// A stored request that has no slot yet may succeed now that an area is known.
			if (editorBannerRequested)
				refreshEditorBanner();
		});
	}

	@UsedByGodot
	public int get_editor_banner_width_px() {
		// This returns 0 whenever the banner preview cannot exist, so scripts reserve no space for
		// it.
		return editorBannerPixels(EditorBannerSlot.AD_WIDTH_DP);
	}

	@UsedByGodot
	public int get_editor_banner_height_px() {
		return editorBannerPixels(EditorBannerSlot.AD_HEIGHT_DP);
	}

	// Returns the last known safe area and queues a fresh snapshot on the host thread.
	@UsedByGodot
	public synchronized String get_editor_banner_safe_area() {
		// Without an activity, the result is "[]" and nothing is queued.
		if (getActivity() == null)
			return "[]";
		// Only one snapshot task is queued at a time. The caller gets the previous value, which is
		// "[]" until the first task completes.
		if (!editorBannerSafeAreaQueued) {
			editorBannerSafeAreaQueued = true;
			runOnHostThread(() -> {
				String safeArea;
				try {
					safeArea = EditorBannerSlot.safeAreaSnapshot(
							getGodot() != null && getGodot().getRenderView() != null
									? getGodot().getRenderView().getView() : null);
				} catch (Throwable error) {
					// On failure, the cache is reset and the queued flag is cleared before
					// rethrowing, so the next call can queue again.
					synchronized (this) {
						editorBannerSafeArea = "[]";
						editorBannerSafeAreaQueued = false;
					}
					throw error;
				}
				synchronized (this) {
					editorBannerSafeArea = safeArea;
					editorBannerSafeAreaQueued = false;
				}
			});
		}
		return editorBannerSafeArea == null ? "[]" : editorBannerSafeArea;
	}

	private int editorBannerPixels(int densityIndependentPixels) {
		Activity activity = getActivity();
		if (activity == null || !editorBannerPreviewEnabled || editorBannerUnit == null
				|| editorBannerUnit.isEmpty() || !adsConfigured)
			return 0;
		// Density-independent pixels are scaled by the display density and rounded. For example,
		// 320 dp at density 2.75 gives 880 px.
		return Math.round(densityIndependentPixels * activity.getResources().getDisplayMetrics().density);
	}

	private void refreshEditorBanner() {
		// If any condition is missing, an existing slot is destroyed rather than hidden, so a slot
		// exists only while ads are allowed.
		if (!editorBannerRequested || !editorBannerPreviewEnabled || editorBannerUnit == null
				|| editorBannerUnit.isEmpty() || !adsAllowed()) {
			destroyEditorBanner();
			return;
		}
		if (editorBanner == null) {
			// The slot is created lazily and only when a load could start now. Otherwise the
			// request waits for a later refresh.
			if (!canLoadAd(getActivity()))
				return;
			// The slot receives suppliers rather than values, so it reads the current activity,
			// render view and load permission each time it needs them.
			editorBanner = new EditorBannerSlot(
					this::getActivity,
					() -> getGodot() != null && getGodot().getRenderView() != null
							? getGodot().getRenderView().getView() : null,
					() -> canLoadAd(getActivity()),
					editorBannerUnit,
					visible -> emitSignal("editor_banner_visibility_changed", visible),
					() -> emitSignal("editor_banner_impression"),
					this::refreshAdDiagnostics);
		}
		editorBanner.setArea(editorBannerX, editorBannerY, editorBannerWidth, editorBannerHeight);
		editorBanner.setRequested(true);
	}

	private void destroyEditorBanner() {
		if (editorBanner == null)
			return;
		try {
			// The last attempt count and error are saved so diagnostics keep them after the slot
			// is gone.
			JSONObject diagnostics = editorBanner.diagnostics();
			lastBannerLoadAttempts = diagnostics.getInt("load_attempts");
			lastBannerDiagnosticError = diagnostics.getJSONObject("last_error");
		} catch (RuntimeException | JSONException ignored) {
		}
		editorBanner.destroy();
		editorBanner = null;
		refreshAdDiagnostics();
	}

	@UsedByGodot
	public boolean is_privacy_options_required() {
		return adsAllowed() && privacyOptionsRequired;
	}

	@UsedByGodot
	public void request_server_auth_code(
			String clientId, String expectedPlayerId, int requestId) {
		runOnHostThread(() -> {
			Activity activity = getActivity();
			// The expected id must equal the currently signed-in player, so a code is never
			// requested for a player the script did not see.
			if (!is_player_authenticated() || identityRefreshInProgress || activity == null
					|| activity.isFinishing() || activity.isDestroyed() || expectedPlayerId == null
					|| expectedPlayerId.isEmpty() || !expectedPlayerId.equals(playerId)) {
				emitSignal("server_auth_code_result", requestId, false, "", "",
						"Connect Google Play Games to publish your level.");
				return;
			}
			// The client ID is limited to 256 characters. It must be digits, a hyphen, then
			// letters, digits, underscores or hyphens, followed by ".apps.googleusercontent.com".
			if (clientId == null || clientId.length() > 256
					|| !clientId.matches("[0-9]+-[A-Za-z0-9_-]+\\.apps\\.googleusercontent\\.com")) {
				emitSignal("server_auth_code_result", requestId, false, "", "",
						"Community authentication is not configured yet.");
				return;
			}
			// Only one request runs at a time. A second id gets an immediate failure and does not
			// disturb the first.
			if (activeServerAuthRequest >= 0) {
				emitSignal("server_auth_code_result", requestId, false, "", "",
						"Community authentication is already in progress.");
				return;
			}

			// The generations are captured so every later callback can check that privacy,
			// identity and this request are unchanged.
			int generation = ++serverAuthGeneration;
			int capturedPrivacyGeneration = privacyGeneration;
			int capturedIdentityGeneration = identityGeneration;
			activeServerAuthRequest = requestId;
			serverAuthTimeout = () -> finishServerAuth(generation, false, "", "",
					"Community authentication took too long. Try again.");
			// After 120 s without a result, the request fails with a timeout message.
			// finishServerAuth removes this callback when the request ends earlier.
			handler.postDelayed(serverAuthTimeout, 120000);

			Runnable requestCode = () -> {
				try {
					PlayGames.getGamesSignInClient(activity)
							.requestServerSideAccess(clientId, false)
							.addOnCompleteListener(task -> {
								if (!serverAuthContextCurrent(activity, capturedPrivacyGeneration,
										capturedIdentityGeneration, generation, expectedPlayerId))
									return;
								// A failed task, an empty code, or a code longer than 8192
								// characters counts as a failure.
								String authCode = task.isSuccessful() ? task.getResult() : null;
								if (authCode == null || authCode.isEmpty()
										|| authCode.length() > 8192) {
									finishServerAuth(generation, false, "", "",
											serverAuthErrorMessage(task.getException()));
									return;
								}
								// The player is checked a second time after the code arrives, so a
								// code is reported only if the account at that moment is still the
								// expected one.
								verifyServerAuthPlayer(activity, capturedPrivacyGeneration,
										capturedIdentityGeneration, generation, expectedPlayerId, () ->
										finishServerAuth(generation, true, authCode, expectedPlayerId, ""));
							});
				} catch (Exception error) {
					finishServerAuth(generation, false, "", "", serverAuthErrorMessage(error));
				}
			};
			// The flow runs in this order: verify the player, request the code, verify the player
			// again, then finish.
			verifyServerAuthPlayer(activity, capturedPrivacyGeneration,
					capturedIdentityGeneration, generation, expectedPlayerId, requestCode);
		});
	}

	private String serverAuthErrorMessage(Exception error) {
		String message = gamesErrorMessage(error, "Community authentication failed. Try again.");
		// Play Games status codes are appended to the message to help diagnose a failed exchange.
		if (error instanceof ApiException)
			return message + " (Google Play Games: " + ((ApiException) error).getStatusCode() + ")";
		return message;
	}

	@UsedByGodot
	public void cancel_server_auth_code(int requestId) {
		runOnHostThread(() -> {
			if (activeServerAuthRequest == requestId)
				cancelServerAuth("Community authentication was cancelled.");
		});
	}

	private boolean serverAuthContextCurrent(Activity activity, int privacyGeneration,
			int identityGeneration, int generation, String expectedPlayerId) {
		// A request that is finished or replaced returns false silently. The session checks below
		// instead finish the request with an error.
		if (generation != serverAuthGeneration || activeServerAuthRequest < 0)
			return false;
		if (!is_player_authenticated() || privacyGeneration != this.privacyGeneration
				|| identityGeneration != this.identityGeneration
				|| !expectedPlayerId.equals(playerId) || getActivity() != activity
				|| activity.isFinishing() || activity.isDestroyed()) {
			finishServerAuth(generation, false, "", "",
					"Your Google Play Games session changed. Try again.");
			return false;
		}
		return true;
	}

	private void verifyServerAuthPlayer(Activity activity, int privacyGeneration,
			int identityGeneration, int generation, String expectedPlayerId,
			Runnable onVerified) {
		if (!serverAuthContextCurrent(activity, privacyGeneration, identityGeneration,
				generation, expectedPlayerId))
			return;
		try {
			PlayGames.getPlayersClient(activity).getCurrentPlayer(true)
					.addOnCompleteListener(task -> {
						if (!serverAuthContextCurrent(activity, privacyGeneration,
								identityGeneration, generation, expectedPlayerId))
							return;
						AnnotatedData<Player> current = task.isSuccessful()
								? task.getResult() : null;
						// Stale cached player data is treated as unknown.
						Player player = current == null || current.isStale()
								? null : current.get();
						String currentPlayerId = player != null ? player.getPlayerId() : null;
						if (currentPlayerId == null || !expectedPlayerId.equals(currentPlayerId)) {
							finishServerAuth(generation, false, "", "",
									"Your Google Play Games profile could not be verified. "
											+ "Try again.");
							return;
						}
						onVerified.run();
					});
		} catch (Exception error) {
			finishServerAuth(generation, false, "", "",
					"Your Google Play Games profile could not be verified. Try again.");
		}
	}

	private void finishServerAuth(int generation, boolean success,
			String authCode, String playerId, String message) {
		// Together these checks make the first finish win. A timeout, cancel or late task after
		// that is ignored.
		if (generation != serverAuthGeneration)
			return;
		int requestId = activeServerAuthRequest;
		if (requestId < 0)
			return;
		activeServerAuthRequest = -1;
		// Bumping the generation invalidates every callback captured by the finished request.
		serverAuthGeneration += 1;
		if (serverAuthTimeout != null)
			handler.removeCallbacks(serverAuthTimeout);
		serverAuthTimeout = null;
		emitSignal("server_auth_code_result", requestId, success,
				success ? authCode : "", success ? playerId : "", message);
	}

	private void cancelServerAuth(String message) {
		// This uses the current generation, so it finishes whichever request is active and does
		// nothing when none is.
		finishServerAuth(serverAuthGeneration, false, "", "", message);
	}

	@UsedByGodot
	public void import_level_file(int requestId) {
		runOnHostThread(() -> files.open(requestId));
	}

	@UsedByGodot
	public void save_level_file(int requestId, String suggestedName, String levelDataJson) {
		runOnHostThread(() -> files.save(requestId, suggestedName, levelDataJson));
	}

	@UsedByGodot
	public void share_level_file(int requestId, String suggestedName, String levelDataJson) {
		runOnHostThread(() -> files.share(requestId, suggestedName, levelDataJson));
	}

	@Override
	public void onMainActivityResult(int requestCode, int resultCode, Intent data) {
		super.onMainActivityResult(requestCode, resultCode, data);
		// The leaderboard screen has closed, so the in-progress flag is cleared for any result
		// code.
		if (requestCode == LEADERBOARD_REQUEST) {
			leaderboardUiInProgress = false;
			if (gamesAllowed()) {
				// Sign-in failures reported by the leaderboard screen drop the identity. A normal
				// close emits nothing.
				if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED
						|| resultCode == GamesActivityResultCodes.RESULT_SIGN_IN_FAILED) {
					cancelIdentityRefresh();
					setIdentity(false, "", "");
					emitSignal("leaderboard_ui_result", false,
							"Connect Google Play Games to view world rankings.");
				} else if (resultCode == GamesActivityResultCodes.RESULT_APP_MISCONFIGURED
								|| resultCode == GamesActivityResultCodes.RESULT_LICENSE_FAILED) {
					emitSignal("leaderboard_ui_result", false,
							"Google Play Games is not available for this installation or account yet.");
				} else if (resultCode == GamesActivityResultCodes.RESULT_NETWORK_FAILURE) {
					emitSignal("leaderboard_ui_result", false,
							"Check your internet connection and try Google Play Games again.");
				}
			}
			return;
		}
		// Any other request code is passed on to the level file transfer.
		files.onResult(requestCode, resultCode, data);
	}

	@UsedByGodot
	public void submit_leaderboard_score(String leaderboardId, String timeMilliseconds,
			int requestId, String expectedPlayerId) {
		runOnHostThread(() -> {
			Activity activity = getActivity();
			// Scores are accepted only for the signed-in player the script names, and not during
			// an identity refresh.
			if (!is_player_authenticated() || identityRefreshInProgress || activity == null
					|| leaderboardId == null || leaderboardId.isEmpty()
					|| expectedPlayerId == null || expectedPlayerId.isEmpty()
					|| !expectedPlayerId.equals(playerId)) {
				emitSignal("leaderboard_score_result", requestId, false,
						"Connect Google Play Games to sync your times.");
				return;
			}
			try {
				int capturedPrivacyGeneration = privacyGeneration;
				int capturedIdentityGeneration = identityGeneration;
				// The time arrives as a string and is parsed here. Non-numeric or non-positive
				// values end in the catch with "could not be submitted".
				long time = Long.parseLong(timeMilliseconds);
				if (time <= 0)
					throw new IllegalArgumentException("time");
				PlayGames.getLeaderboardsClient(activity)
						.submitScoreImmediate(leaderboardId, time)
						.addOnCompleteListener(task -> {
							if (!scoreSubmissionContextCurrent(
									activity, capturedPrivacyGeneration, capturedIdentityGeneration,
									expectedPlayerId, requestId))
								return;
							if (task.isSuccessful() && task.getResult() != null) {
								ScoreSubmissionData result = task.getResult();
								// A result for a different leaderboard is reported as a failure
								// that will sync later.
								if (!leaderboardId.equals(result.getLeaderboardId())) {
									emitSignal("leaderboard_score_result", requestId, false,
											"Your time is saved locally and will sync later.");
									return;
								}
								// When the result names the expected player, success is reported
								// at once. Otherwise the current player is fetched before
								// deciding.
								if (expectedPlayerId.equals(result.getPlayerId())) {
									Log.i("TheBallScores", "Submission acknowledged");
									emitSignal("leaderboard_score_result", requestId, true, "");
									return;
								}
								verifySubmittedScorePlayer(activity, capturedPrivacyGeneration,
										capturedIdentityGeneration, expectedPlayerId, requestId);
							} else {
								emitSignal("leaderboard_score_result", requestId, false,
										"Your time is saved locally and will sync later.");
							}
						});
			} catch (Exception error) {
				emitSignal("leaderboard_score_result", requestId, false,
						"This time could not be submitted.");
			}
		});
	}

	// Reports a failed submission when the account or activity changed since it was started.
	private boolean scoreSubmissionContextCurrent(Activity activity, int privacyGeneration,
			int identityGeneration, String expectedPlayerId, int requestId) {
		// If games are no longer allowed or privacy has changed, the result is dropped without a
		// signal.
		if (!gamesAllowed() || privacyGeneration != this.privacyGeneration)
			return false;
		if (identityGeneration != this.identityGeneration || !expectedPlayerId.equals(playerId)) {
			emitSignal("leaderboard_score_result", requestId, false,
					"Google Play Games account changed; your time will sync again.");
			return false;
		}
		if (getActivity() != activity || activity.isFinishing() || activity.isDestroyed()) {
			emitSignal("leaderboard_score_result", requestId, false,
					"Your time is saved locally and will sync later.");
			return false;
		}
		return true;
	}

	private void verifySubmittedScorePlayer(Activity activity, int privacyGeneration,
			int identityGeneration, String expectedPlayerId, int requestId) {
		try {
			PlayGames.getPlayersClient(activity).getCurrentPlayer(true).addOnCompleteListener(task -> {
				if (!scoreSubmissionContextCurrent(activity, privacyGeneration,
						identityGeneration, expectedPlayerId, requestId))
					return;
				AnnotatedData<Player> current = task.isSuccessful() ? task.getResult() : null;
				Player player = current == null || current.isStale() ? null : current.get();
				String currentPlayerId = player == null ? null : player.getPlayerId();
				// An unknown current player is reported as a retryable failure rather than an
				// account change.
				if (currentPlayerId == null || currentPlayerId.isEmpty()) {
					emitSignal(
							"leaderboard_score_result",
							requestId,
							false,
							"Your time is saved locally and will sync later.");
					return;
				}

				// This succeeds only if the current player is the expected one. A different player
				// is reported as an account change.
				boolean success = expectedPlayerId.equals(currentPlayerId);
				if (success) {
					Log.i("TheBallScores", "Submission acknowledged for verified current player");
				}
				emitSignal(
						"leaderboard_score_result",
						requestId,
						success,
						success
								? ""
								: "Google Play Games account changed; your time will sync again.");
			});
		} catch (Exception error) {
			// On a client error, the context check runs again, so a stale request either stays
			// silent or gets the matching message.
			if (scoreSubmissionContextCurrent(
					activity, privacyGeneration, identityGeneration, expectedPlayerId, requestId))
				emitSignal(
						"leaderboard_score_result",
						requestId,
						false,
						"Your time is saved locally and will sync later.");
		}
	}

	@UsedByGodot
	public void request_leaderboard_top(
			String leaderboardId, int requestId, String expectedPlayerId) {
		runOnHostThread(() -> {
			Activity activity = getActivity();
			// The request id must be non-negative, the leaderboard id at most 200 characters, and
			// the activity neither finishing nor destroyed.
			if (requestId < 0 || leaderboardId == null || leaderboardId.isEmpty()
					|| leaderboardId.length() > 200 || !is_player_authenticated()
					|| identityRefreshInProgress || !usableAdActivity(activity)
					|| expectedPlayerId == null || expectedPlayerId.isEmpty()
					|| !expectedPlayerId.equals(playerId)) {
				emitSignal("leaderboard_top_result", requestId, false,
						"[]", "Connect Google Play Games to view world rankings.");
				return;
			}
			// Any earlier top-scores request is ended first, so only the newest one can deliver
			// results.
			cancelTopScores("World rankings could not be loaded. Check your connection and try again.");
			int generation = ++topScoresGeneration;
			int capturedPrivacyGeneration = privacyGeneration;
			int capturedIdentityGeneration = identityGeneration;
			topScoresRequest = requestId;
			topScoresInProgress = true;
			topScoresTimeout = () -> finishTopScores(generation, false, "[]",
					"World rankings could not be loaded. Check your connection and try again.");
			// After 30 s without results, the request fails with the connection message.
			handler.postDelayed(topScoresTimeout, 30000);

			try {
				// This asks for at most 10 all-time public scores and forces a reload instead of
				// using cached data.
				PlayGames.getLeaderboardsClient(activity)
						.loadTopScores(
								leaderboardId,
								LeaderboardVariant.TIME_SPAN_ALL_TIME,
								LeaderboardVariant.COLLECTION_PUBLIC,
								10,
								true)
						.addOnCompleteListener(task -> {
							// Results are extracted before the try, so the finally block can
							// release the buffer on every path, including stale callbacks that
							// return early.
							AnnotatedData<LeaderboardsClient.LeaderboardScores> result =
									task.isSuccessful() ? task.getResult() : null;
							LeaderboardsClient.LeaderboardScores scores =
									result == null ? null : result.get();
							try {
								if (!topScoresInProgress || generation != topScoresGeneration)
									return;
								if (!gamesAllowed()
										|| capturedPrivacyGeneration != privacyGeneration
										|| capturedIdentityGeneration != identityGeneration
										|| !expectedPlayerId.equals(playerId)
										|| getActivity() != activity || !usableAdActivity(activity)) {
									finishTopScores(generation, false, "[]",
											"Connect Google Play Games to view world rankings.");
									return;
								}
								if (scores == null || result.isStale()) {
									finishTopScores(generation, false, "[]",
											"World rankings could not be loaded. Check your connection and try again.");
									return;
								}
								Leaderboard leaderboard = scores.getLeaderboard();
								LeaderboardScoreBuffer buffer = scores.getScores();
								// Only time leaderboards with the requested id, where smaller
								// scores rank higher, are accepted. Anything else becomes a load
								// failure through the catch.
								if (leaderboard == null
										|| !leaderboardId.equals(leaderboard.getLeaderboardId())
										|| leaderboard.getScoreOrder() != Leaderboard.SCORE_ORDER_SMALLER_IS_BETTER
										|| buffer == null) {
									throw new IllegalStateException("Invalid time leaderboard");
								}

								JSONArray entries = new JSONArray();
								long previousScore = 0;
								// Each score must be at least 1 ms, and scores must not decrease.
								// For example, 41250 then 41900 passes, but 41900 then 41250
								// throws and fails the whole result.
								for (int index = 0; index < Math.min(10, buffer.getCount()); index += 1) {
									LeaderboardScore score = buffer.get(index);
									long milliseconds = score.getRawScore();
									if (milliseconds < 1 || milliseconds < previousScore)
										throw new IllegalStateException("Invalid time order");
									previousScore = milliseconds;
									String displayName = score.getScoreHolderDisplayName();
									JSONObject entry = new JSONObject();
									// Each entry has the keys rank, player_name and milliseconds.
									// A null display name becomes "".
									entry.put("rank", score.getRank());
									entry.put("player_name", displayName != null ? displayName : "");
									entry.put("milliseconds", milliseconds);
									entries.put(entry);
								}
								finishTopScores(generation, true, entries.toString(), "");
							} catch (Exception error) {
								finishTopScores(generation, false, "[]",
										"World rankings could not be loaded. Check your connection and try again.");
							} finally {
								if (scores != null)
									scores.release();
							}
						});
			} catch (Exception error) {
				finishTopScores(generation, false, "[]",
						"World rankings could not be loaded. Check your connection and try again.");
			}
		});
	}

	@UsedByGodot
	public void cancel_leaderboard_top(int requestId) {
		runOnHostThread(() -> {
			if (topScoresInProgress && topScoresRequest == requestId)
				cancelTopScores("World rankings could not be loaded. Check your connection and try again.");
		});
	}

	private void finishTopScores(int generation, boolean success,
			String entriesJson, String message) {
		// Only the active generation may finish, so the first of result, timeout or cancellation
		// wins.
		if (!topScoresInProgress || generation != topScoresGeneration)
			return;
		int requestId = topScoresRequest;
		topScoresInProgress = false;
		if (topScoresTimeout != null)
			handler.removeCallbacks(topScoresTimeout);
		topScoresTimeout = null;
		emitSignal(
				"leaderboard_top_result",
				requestId,
				success,
				entriesJson,
				message);
	}

	private void cancelTopScores(String message) {
		if (!topScoresInProgress)
			return;
		finishTopScores(topScoresGeneration, false, "[]", message);
		// Bumping after finishing means a callback from the cancelled load can never match the
		// current generation.
		topScoresGeneration += 1;
	}

	@UsedByGodot
	public void show_leaderboard(String leaderboardId) {
		runOnHostThread(() -> {
			if (!is_player_authenticated() || identityRefreshInProgress || getActivity() == null) {
				emitSignal("leaderboard_ui_result", false,
						"Connect Google Play Games to view world rankings.");
				return;
			}
			// A second call while the screen is opening or open is ignored silently.
			if (leaderboardUiInProgress)
				return;

			int capturedPrivacyGeneration = privacyGeneration;
			int capturedIdentityGeneration = identityGeneration;
			int generation = ++leaderboardUiGeneration;
			Activity activity = getActivity();
			leaderboardUiInProgress = true;
			// If the intent does not arrive within 30 s, the attempt is abandoned, and a failure
			// is reported if games are still allowed.
			leaderboardUiTimeout = () -> {
				if (generation == leaderboardUiGeneration) {
					leaderboardUiGeneration += 1;
					leaderboardUiInProgress = false;
					cancelLeaderboardUiTimeout();
					if (gamesAllowed())
						emitSignal("leaderboard_ui_result", false,
								"World rankings could not be loaded. Try again later.");
				}
			};
			handler.postDelayed(leaderboardUiTimeout, 30000);

			try {
				// A null or empty id opens the list of all leaderboards. Otherwise the all-time
				// public view of that board opens.
				Task<Intent> intent = leaderboardId == null || leaderboardId.isEmpty()
						? PlayGames.getLeaderboardsClient(activity).getAllLeaderboardsIntent()
						: PlayGames.getLeaderboardsClient(activity).getLeaderboardIntent(
								leaderboardId,
								LeaderboardVariant.TIME_SPAN_ALL_TIME,
								LeaderboardVariant.COLLECTION_PUBLIC);
				intent.addOnCompleteListener(task -> {
					if (generation != leaderboardUiGeneration)
						return;
					cancelLeaderboardUiTimeout();
					leaderboardUiInProgress = false;
					// After a privacy change or activity swap, the result is dropped silently. An
					// identity change is reported as needing a connection.
					if (!gamesAllowed() || capturedPrivacyGeneration != privacyGeneration
							|| getActivity() != activity)
						return;
					if (capturedIdentityGeneration != identityGeneration) {
						emitSignal("leaderboard_ui_result", false,
								"Connect Google Play Games to view world rankings.");
						return;
					}
					if (!task.isSuccessful() || task.getResult() == null) {
						emitSignal("leaderboard_ui_result", false,
								gamesErrorMessage(task.getException(), "World rankings could not be loaded. Try again later."));
						return;
					}
					try {
						activity.startActivityForResult(task.getResult(), LEADERBOARD_REQUEST);
						// The flag is set again because the leaderboard screen is now open.
						// onMainActivityResult clears it.
						leaderboardUiInProgress = true;
						emitSignal("leaderboard_ui_result", true, "");
					} catch (Exception error) {
						emitSignal("leaderboard_ui_result", false,
								"World rankings could not be opened right now.");
					}
				});
			} catch (Exception error) {
				cancelLeaderboardUiTimeout();
				leaderboardUiInProgress = false;
				emitSignal("leaderboard_ui_result", false,
						gamesErrorMessage(error, "World rankings could not be opened right now."));
			}
		});
	}

	private void cancelLeaderboardUiTimeout() {
		if (leaderboardUiTimeout != null)
			handler.removeCallbacks(leaderboardUiTimeout);
		leaderboardUiTimeout = null;
	}

	@UsedByGodot
	public void show_privacy_options() {
		runOnHostThread(() -> {
			// An existing consent object is required, so enable_ads must have run first.
			if (!adsAllowed() || consentInformation == null || getActivity() == null
					|| showingAd || consentUpdating)
				return;

			// A new generation invalidates in-flight loads, which are discarded because consent
			// may change. updateConsent reloads afterwards.
			int generation = ++privacyGeneration;
			cancelConsentRetry();
			consentUpdating = true;
			discardAdLoads();
			UserMessagingPlatform.showPrivacyOptionsForm(getActivity(), error -> {
				if (generation != privacyGeneration)
					return;
				// This is cleared before updateConsent, which returns early while consentUpdating
				// is set.
				consentUpdating = false;
				if (error != null) {
					consentDiagnosticError.set(error.getErrorCode(), "UMP", error.getMessage());
				} else {
					consentDiagnosticError.clear();
				}
				updateConsent(generation);
				refreshAdDiagnostics();
			});
		});
	}

	private void updateConsent(int generation) {
		if (!adsAllowed() || generation != privacyGeneration || consentInformation == null
				|| getActivity() == null || consentUpdating)
			return;

		// The privacy-options requirement is re-read and emitted each time consent is evaluated.
		privacyOptionsRequired = consentInformation.getPrivacyOptionsRequirementStatus()
				== ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
		emitSignal("privacy_options_changed", privacyOptionsRequired);
		// Without permission to request ads, cached ads are dropped and both availability signals
		// report false.
		if (!consentInformation.canRequestAds()) {
			discardAdLoads();
			return;
		}
		cancelConsentRetry();
		if (adsInitialized) {
			loadAds();
			return;
		}
		// Initialisation runs once. A call while it is in progress waits for its completion
		// callback, which loads ads.
		if (adsInitializing)
			return;

		adsInitializing = true;
		refreshAdDiagnostics();
		// The configuration is set before initialising: child-directed treatment in "child" mode,
		// and a G content rating in every mode.
		MobileAds.setRequestConfiguration(
				new RequestConfiguration.Builder()
						.setAgeRestrictedTreatment(
								"child".equals(privacyMode)
										? AgeRestrictedTreatment.CHILD
										: AgeRestrictedTreatment.UNSPECIFIED)
						.setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
						.build());
		// The completion work is deferred through runOnHostThread. It records each adapter's name,
		// state, description and latency for diagnostics, and skips any single adapter entry that
		// fails.
		MobileAds.initialize(getActivity(), status -> runOnHostThread(() -> {
			adsInitializing = false;
			adsInitialized = true;
			adapterDiagnostics = new JSONArray();
			if (status != null) {
				for (Map.Entry<String, AdapterStatus> adapter : status.getAdapterStatusMap().entrySet()) {
					try {
						AdapterStatus adapterStatus = adapter.getValue();
						adapterDiagnostics.put(new JSONObject()
								.put("name", AdDiagnosticError.clean(adapter.getKey()))
								.put("state", adapterStatus.getInitializationState().name())
								.put("description", AdDiagnosticError.clean(adapterStatus.getDescription()))
								.put("latency_ms", adapterStatus.getLatency()));
					} catch (RuntimeException | JSONException ignored) {
					}
				}
			}
			refreshAdDiagnostics();
			// Privacy may have changed during initialisation, so loading is checked again.
			if (adsAllowed())
				loadAds();
		}));
	}

	private static boolean freshAd(long loadedAt) {
		// Age is measured with elapsedRealtime, which keeps counting during sleep. For example,
		// loaded at 1,000,000 and now 4,200,000 gives 3,200,000 ms, still fresh; at 4,400,000 it
		// is stale. A negative age counts as stale.
		long age = SystemClock.elapsedRealtime() - loadedAt;
		return age >= 0 && age < AD_MAX_AGE_MS;
	}

	private boolean usableAdActivity(Activity activity) {
		return activity != null && !activity.isFinishing() && !activity.isDestroyed();
	}

	/**
	 * Load callbacks use this check: a result is kept only if privacy, activity and consent are
	 * unchanged since the load began.
	 */
	private boolean adLoadContextCurrent(Activity activity, int generation) {
		return adsAllowed() && generation == privacyGeneration && getActivity() == activity
				&& usableAdActivity(activity)
				&& consentInformation != null && consentInformation.canRequestAds();
	}

	private boolean canLoadAd(Activity activity) {
		// Loads start only in the foreground, after SDK initialisation, with consent permitting
		// ads, and with no consent form or full-screen ad active.
		return adsAllowed() && usableAdActivity(activity) && hostResumed
				&& adsInitialized && !consentUpdating && !showingAd
				&& consentInformation != null && consentInformation.canRequestAds();
	}

	private void loadAds() {
		loadRewarded();
		loadInterstitial();
		refreshEditorBanner();
	}

	private void discardAdLoads() {
		// Pending reload callbacks are removed as well, so an old retry does not reload a
		// discarded ad.
		destroyEditorBanner();
		rewardedLoading = false;
		interstitialLoading = false;
		rewardedAd = null;
		interstitialAd = null;
		handler.removeCallbacks(retryRewardedLoad);
		handler.removeCallbacks(retryInterstitialLoad);
		emitSignal("ads_availability_changed", false);
		emitSignal("interstitial_availability_changed", false);
	}

	private boolean rewardedLoading;
	private int rewardedLoadAttempts;
	/**
	 * These are elapsedRealtime stamps that freshAd compares against the current time.
	 */
	private volatile long rewardedLoadedAt, interstitialLoadedAt;

	private void loadRewarded() {
		Activity activity = getActivity();
		// An expired cached ad is dropped first, so the check below starts a new load.
		if (rewardedAd != null && !freshAd(rewardedLoadedAt))
			rewardedAd = null;
		// Only one load per format runs at a time, and none starts while a fresh ad is cached.
		if (!canLoadAd(activity) || rewardedUnit.isEmpty()
				|| rewardedLoading || rewardedAd != null)
			return;

		rewardedLoading = true;
		rewardedLoadAttempts += 1;
		refreshAdDiagnostics();
		// The generation is captured so results from before a privacy change are ignored entirely.
		int generation = privacyGeneration;
		handler.removeCallbacks(retryRewardedLoad);
		try {
			RewardedAd.load(activity, rewardedUnit, new AdRequest.Builder().build(),
					new RewardedAdLoadCallback() {
						@Override
						public void onAdLoaded(RewardedAd ad) {
							if (generation != privacyGeneration)
								return;
							rewardedLoading = false;
							// A loaded ad is kept only when the context still matches. Otherwise
							// it is discarded, but the load still counts as finished.
							rewardedAd = adLoadContextCurrent(activity, generation) ? ad : null;
							rewardedLoadedAt = SystemClock.elapsedRealtime();
							rewardedDiagnosticError.clear();
							// A reload is scheduled for when the ad turns 55 minutes old, so a
							// stale ad is replaced without waiting for a show request.
							if (rewardedAd != null)
								handler.postDelayed(retryRewardedLoad, AD_MAX_AGE_MS);
							emitSignal("ads_availability_changed", is_rewarded_ad_loaded());
							refreshAdDiagnostics();
						}

						@Override
						public void onAdFailedToLoad(LoadAdError error) {
							if (generation != privacyGeneration)
								return;
							rewardedLoading = false;
							rewardedAd = null;
							rewardedDiagnosticError.set(error.getCode(), error.getDomain(),
									error.getMessage());
							emitSignal("ads_availability_changed", false);
							// Failures are retried after 30 s while the context is still valid.
							if (adLoadContextCurrent(activity, generation))
								handler.postDelayed(retryRewardedLoad, 30000);
							refreshAdDiagnostics();
						}
					});
		} catch (RuntimeException error) {
			rewardedLoading = false;
			// A synchronous throw is recorded with code -1 and the exception class name, then
			// retried like a load failure.
			rewardedDiagnosticError.set(-1, "java", error.getClass().getSimpleName());
			emitSignal("ads_availability_changed", false);
			if (adLoadContextCurrent(activity, generation))
				handler.postDelayed(retryRewardedLoad, 30000);
			refreshAdDiagnostics();
		}
	}

	private void loadInterstitial() {
		Activity activity = getActivity();
		// The same rules as loadRewarded apply here, for the interstitial unit.
		if (interstitialAd != null && !freshAd(interstitialLoadedAt))
			interstitialAd = null;
		if (!canLoadAd(activity) || interstitialUnit == null || interstitialUnit.isEmpty()
				|| interstitialLoading || interstitialAd != null)
			return;
		interstitialLoading = true;
		interstitialLoadAttempts += 1;
		refreshAdDiagnostics();
		int generation = privacyGeneration;
		handler.removeCallbacks(retryInterstitialLoad);
		try {
			InterstitialAd.load(activity, interstitialUnit, new AdRequest.Builder().build(),
					new InterstitialAdLoadCallback() {
						@Override
						public void onAdLoaded(InterstitialAd ad) {
							if (generation != privacyGeneration)
								return;
							interstitialLoading = false;
							interstitialAd = adLoadContextCurrent(activity, generation) ? ad : null;
							interstitialLoadedAt = SystemClock.elapsedRealtime();
							interstitialDiagnosticError.clear();
							if (interstitialAd != null)
								handler.postDelayed(retryInterstitialLoad, AD_MAX_AGE_MS);
							emitSignal("interstitial_availability_changed", is_interstitial_ad_loaded());
							refreshAdDiagnostics();
						}

						@Override
						public void onAdFailedToLoad(LoadAdError error) {
							if (generation != privacyGeneration)
								return;
							interstitialLoading = false;
							interstitialAd = null;
							interstitialDiagnosticError.set(error.getCode(), error.getDomain(),
									error.getMessage());
							emitSignal("interstitial_availability_changed", false);
							if (adLoadContextCurrent(activity, generation))
								handler.postDelayed(retryInterstitialLoad, 30000);
							refreshAdDiagnostics();
						}
					});
		} catch (RuntimeException error) {
			interstitialLoading = false;
			interstitialDiagnosticError.set(-1, "java", error.getClass().getSimpleName());
			emitSignal("interstitial_availability_changed", false);
			if (adLoadContextCurrent(activity, generation))
				handler.postDelayed(retryInterstitialLoad, 30000);
			refreshAdDiagnostics();
		}
	}

	private void cancelActiveAd(String message) {
		// The active request is read before clearing, so the failure can be reported to it.
		int requestId = activeAdRequest;
		int kind = activeAdKind;
		activeAdRequest = -1;
		activeAdKind = 0;
		showingAd = false;
		// Bumping adShowGeneration makes the cancelled ad's callbacks fail activeAdCurrent.
		adShowGeneration += 1;
		if (requestId >= 0 && kind != 0)
			emitSignal(kind == AD_REWARDED ? "reward_failed" : "interstitial_failed", requestId, message);
	}

	private boolean activeAdCurrent(int requestId, int kind, int generation, int showGeneration) {
		// A callback counts only for the ad currently shown, under the same privacy generation and
		// show generation.
		return adsAllowed() && showingAd && activeAdRequest == requestId && activeAdKind == kind
				&& generation == privacyGeneration && showGeneration == adShowGeneration;
	}

	private void finishAd(int requestId, int kind, int generation, int showGeneration, boolean failed) {
		// Dismissal and show failure both pass through here, and only the first one for a show
		// takes effect.
		if (!activeAdCurrent(requestId, kind, generation, showGeneration))
			return;
		activeAdRequest = -1;
		activeAdKind = 0;
		showingAd = false;
		String prefix = kind == AD_REWARDED ? "reward" : "interstitial";
		if (failed)
			emitSignal(prefix + "_failed", requestId, "The ad could not be shown.");
		else
			emitSignal(prefix + "_closed", requestId);
		// Ads are reloaded at once because the shown ad was consumed, and then availability is
		// emitted again.
		loadAds();
		emitSignal("ads_availability_changed", is_rewarded_ad_loaded());
		emitSignal("interstitial_availability_changed", is_interstitial_ad_loaded());
		refreshAdDiagnostics();
	}

	private FullScreenContentCallback adCallbacks(
			int requestId, int kind, int privacyGeneration, int showGeneration) {
		return new FullScreenContentCallback() {
			// This flag keeps the shown callback from emitting more than once for one ad.
			private boolean reportedShown;

			@Override
			public void onAdShowedFullScreenContent() {
				if (reportedShown || !activeAdCurrent(requestId, kind, privacyGeneration, showGeneration))
					return;
				reportedShown = true;
				emitSignal(kind == AD_REWARDED ? "reward_shown" : "interstitial_shown", requestId);
			}

			@Override
			public void onAdDismissedFullScreenContent() {
				finishAd(requestId, kind, privacyGeneration, showGeneration, false);
			}

			@Override
			public void onAdFailedToShowFullScreenContent(AdError error) {
				// The error is recorded only for the current show, so a late failure from an old
				// show changes nothing.
				if (activeAdCurrent(requestId, kind, privacyGeneration, showGeneration)) {
					AdDiagnosticError diagnostic = kind == AD_REWARDED ? rewardedDiagnosticError
							: interstitialDiagnosticError;
					diagnostic.set(error.getCode(), error.getDomain(), error.getMessage());
				}
				finishAd(requestId, kind, privacyGeneration, showGeneration, true);
			}
		};
	}

	private boolean canShowAd(int requestId, Activity activity) {
		// Showing needs the same conditions as loading, plus a non-negative request id.
		return requestId >= 0 && canLoadAd(activity);
	}

	@UsedByGodot
	public void show_rewarded_ad(int requestId) {
		runOnHostThread(() -> {
			RewardedAd ad = rewardedAd;
			Activity activity = getActivity();
			// When nothing can be shown, a failure is emitted and a load is attempted for next
			// time.
			if (!canShowAd(requestId, activity) || ad == null || !freshAd(rewardedLoadedAt)) {
				emitSignal("reward_failed", requestId, "No rewarded ad is available right now.");
				loadAds();
				return;
			}
			// The cached ad is cleared before showing because each loaded ad is shown only once.
			rewardedAd = null;
			int generation = privacyGeneration;
			int showGeneration = beginAd(requestId, AD_REWARDED);
			// A one-element array lets the lambda record that the reward was already reported.
			boolean[] rewardEarned = {false};
			try {
				ad.setFullScreenContentCallback(adCallbacks(requestId, AD_REWARDED, generation, showGeneration));
				ad.show(activity, item -> {
					if (rewardEarned[0] || !activeAdCurrent(requestId, AD_REWARDED, generation, showGeneration))
						return;
					rewardEarned[0] = true;
					emitSignal("reward_earned", requestId);
				});
			} catch (RuntimeException error) {
				// A show that throws is finished as a failure, which also triggers a reload.
				finishAd(requestId, AD_REWARDED, generation, showGeneration, true);
			}
		});
	}

	@UsedByGodot
	public void show_interstitial_ad(int requestId) {
		runOnHostThread(() -> {
			InterstitialAd ad = interstitialAd;
			Activity activity = getActivity();
			if (!canShowAd(requestId, activity) || ad == null || !freshAd(interstitialLoadedAt)) {
				emitSignal("interstitial_failed", requestId, "No interstitial ad is available right now.");
				loadAds();
				return;
			}
			interstitialAd = null;
			int generation = privacyGeneration;
			int showGeneration = beginAd(requestId, AD_INTERSTITIAL);
			try {
				ad.setFullScreenContentCallback(adCallbacks(requestId, AD_INTERSTITIAL, generation, showGeneration));
				ad.show(activity);
			} catch (RuntimeException error) {
				finishAd(requestId, AD_INTERSTITIAL, generation, showGeneration, true);
			}
		});
	}

	private int beginAd(int requestId, int kind) {
		// showingAd is set before the banner refresh, so the slot sees that a full-screen ad is in
		// progress.
		showingAd = true;
		refreshEditorBanner();
		activeAdRequest = requestId;
		activeAdKind = kind;
		emitSignal("ads_availability_changed", false);
		emitSignal("interstitial_availability_changed", false);
		// The new show generation is returned for the callbacks to capture.
		return ++adShowGeneration;
	}

	private void refreshIdentity(boolean interactive) {
		refreshIdentity(interactive, false);
	}

	private void refreshIdentity(boolean interactive, boolean restoringPreviousSignIn) {
		// A silent refresh does not replace one already running, while an interactive call cancels
		// and restarts it. Nothing replaces an interactive sign-in.
		if (!gamesAllowed() || !gamesInitialized || getActivity() == null
				|| interactiveSignIn || (identityRefreshInProgress && !interactive))
			return;

		// Cancelling bumps identityRefreshGeneration, and the new value identifies this refresh.
		cancelIdentityRefresh();
		int generation = identityRefreshGeneration;
		Activity activity = getActivity();
		identityRefreshInProgress = true;
		interactiveSignIn = interactive;
		this.restoringPreviousSignIn = restoringPreviousSignIn;
		// Interactive and restore attempts emit a signed-out identity at once, which matches
		// is_player_authenticated returning false during them.
		if (interactive || restoringPreviousSignIn)
			emitSignal("identity_changed", false, "");
		signInTimeout = () -> {
			if (generation == identityRefreshGeneration && identityRefreshInProgress)
				finishIdentityRefresh(generation, false, "", "",
						"Google Play Games took too long to respond. Try again.");
		};
		// The timeout finishes the refresh as failed after 2 minutes.
		handler.postDelayed(signInTimeout, SIGN_IN_TIMEOUT_MS);
		try {
			// Interactive calls show the sign-in UI. Otherwise only existing authentication is
			// checked.
			Task<AuthenticationResult> authentication =
					interactive ? PlayGames.getGamesSignInClient(activity).signIn()
							: PlayGames.getGamesSignInClient(activity).isAuthenticated();
			authentication.addOnCompleteListener(signInTask -> {
				if (!identityRefreshCurrent(generation, activity))
					return;
				if (!signInTask.isSuccessful() || signInTask.getResult() == null
						|| !signInTask.getResult().isAuthenticated()) {
					// Cancelled tasks, and successful tasks that are not authenticated, get the
					// cancellation message. Other failures are mapped by status code.
					String message = signInTask.isCanceled() || signInTask.isSuccessful()
							? "Google Play Games connection was cancelled. You can keep playing offline."
							: gamesErrorMessage(signInTask.getException(),
									"Google Play Games could not connect. Try again later.");
					finishIdentityRefresh(generation, false, "", "", message);
					return;
				}
				try {
					PlayGames.getPlayersClient(activity).getCurrentPlayer(true)
							.addOnCompleteListener(playerTask -> {
								if (!identityRefreshCurrent(generation, activity))
									return;
								if (playerTask.isSuccessful() && playerTask.getResult() != null
										&& playerTask.getResult().get() != null) {
									String displayName = playerTask.getResult().get().getDisplayName();
									String id = playerTask.getResult().get().getPlayerId();
									// Both a non-blank display name and a non-empty id are
									// required, and the name is stored trimmed.
									boolean identityUsable = displayName != null
											&& !displayName.trim().isEmpty() && id != null && !id.isEmpty();
									finishIdentityRefresh(generation, identityUsable,
											identityUsable ? displayName.trim() : "",
											identityUsable ? id : "",
											identityUsable ? "" : "Your Google Play Games profile could not be loaded. Try again.");
								} else {
									finishIdentityRefresh(generation, false, "", "",
											gamesErrorMessage(playerTask.getException(),
													"Your Google Play Games profile could not be loaded. Try again."));
								}
							});
				} catch (Exception error) {
					finishIdentityRefresh(generation, false, "", "",
							gamesErrorMessage(error, "Your Google Play Games profile could not be loaded. Try again."));
				}
			});
		} catch (Exception error) {
			finishIdentityRefresh(generation, false, "", "",
					gamesErrorMessage(error, "Google Play Games could not connect. Try again later."));
		}
	}

	private boolean identityRefreshCurrent(int generation, Activity activity) {
		// A callback belongs to the current refresh only while games are allowed, this refresh is
		// still running, and the activity is unchanged.
		return gamesAllowed() && identityRefreshInProgress
				&& generation == identityRefreshGeneration && getActivity() == activity;
	}

	private void finishIdentityRefresh(
			int generation, boolean authenticated, String displayName, String playerId, String message) {
		// The first of result, failure or timeout finishes the refresh. Later ones see a new
		// generation and are ignored.
		if (!gamesAllowed() || generation != identityRefreshGeneration || !identityRefreshInProgress)
			return;
		// The flags are read before cancelIdentityRefresh clears them.
		boolean interactive = interactiveSignIn;
		boolean restoringSignIn = restoringPreviousSignIn;
		// Passing false marks this as a finish, not a cancellation, so no extra restore signal is
		// emitted.
		cancelIdentityRefresh(false);
		setIdentity(authenticated, displayName, playerId);
		// Successful sign-ins are remembered only from interactive or restore attempts. Silent
		// refreshes leave stored state alone.
		if (authenticated && (interactive || restoringSignIn))
			rememberPreviousSignIn(true);
		if (interactive)
			emitSignal("sign_in_result", authenticated, authenticated ? "" : message);
		if (restoringSignIn)
			emitSignal("previous_sign_in_restored", authenticated);
	}

	private void cancelIdentityRefresh() {
		cancelIdentityRefresh(true);
	}

	private void cancelIdentityRefresh(boolean reportCancellation) {
		boolean restoringSignIn = restoringPreviousSignIn;
		// Bumping the generation invalidates the running refresh's callbacks and its timeout.
		identityRefreshGeneration += 1;
		identityRefreshInProgress = false;
		interactiveSignIn = false;
		restoringPreviousSignIn = false;

		if (signInTimeout != null)
			handler.removeCallbacks(signInTimeout);
		signInTimeout = null;
		// A cancelled restore reports failure, so scripts waiting on it still get an answer.
		if (reportCancellation && restoringSignIn) {
			emitSignal("previous_sign_in_restored", false);
		}
	}

	private String gamesErrorMessage(Exception error, String fallback) {
		// Only three status codes get specific messages. Any other error, including null, uses the
		// fallback.
		if (error instanceof ApiException) {
			int code = ((ApiException) error).getStatusCode();
			if (code == CommonStatusCodes.CANCELED)
				return "Google Play Games connection was cancelled. You can keep playing offline.";
			if (code == CommonStatusCodes.NETWORK_ERROR)
				return "Check your internet connection and try Google Play Games again.";
			if (code == CommonStatusCodes.DEVELOPER_ERROR)
				return "Google Play Games is not available for this installation or account yet.";
		}
		return fallback;
	}

	private synchronized void setIdentity(boolean authenticated, String displayName, String id) {
		// A change of player or of authentication invalidates identity-bound work and ends any
		// top-scores request.
		if (authenticated != playerAuthenticated || !id.equals(playerId)) {
			identityGeneration += 1;
			cancelTopScores("Connect Google Play Games to view world rankings.");
		}
		// The flag is cleared before the name and id change and set after them, so a reader who
		// sees the volatile flag true also sees the new fields.
		playerAuthenticated = false;
		playerName = authenticated ? displayName : "";
		playerId = authenticated ? id : "";
		playerAuthenticated = authenticated;
		// The signal is emitted on every call, even when nothing changed.
		emitSignal("identity_changed", authenticated, playerName);
	}

	private Bundle applicationMetadata() {
		try {
			ApplicationInfo info = getActivity().getPackageManager().getApplicationInfo(
					getActivity().getPackageName(),
					PackageManager.GET_META_DATA);
			// A missing metadata bundle or a failed package lookup yields an empty Bundle, so
			// every flag reads false and every unit "".
			return info.metaData == null ? new Bundle() : info.metaData;
		} catch (PackageManager.NameNotFoundException ignored) {
			return new Bundle();
		}
	}
}
