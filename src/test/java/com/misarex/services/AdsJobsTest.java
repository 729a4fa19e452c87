/*
 * Drives the plug-in's advertising paths under Robolectric: ad settings read from package
 * metadata, consent, SDK start, rewarded and interstitial loads and shows, retries with back-off,
 * the editor banner with its placement maths, and masking of diagnostic errors. Each test gets a
 * fresh game from GodotHost in the @Before method, calls the plug-in's Godot-facing methods, then
 * runs the main looper with idle or advance so that posted callbacks and timers fire before any
 * signal or state is checked. Emitted signals are read back through host.last and host.signals,
 * and the restart helpers model a new process that keeps what the app stored.
 */
package com.misarex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.InsetsController;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;

import com.google.android.gms.ads.AgeRestrictedTreatment;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AdsJobsTest {
  /**
   * Replaced on every restart, so plugin must be read again from the new host each time or calls
   * would reach the old process's instance.
   */
  private GodotHost host;
  private TheBallServices plugin;

  /**
   * Gives each test a host whose plug-in has been created and whose looper has been drained once.
   */
  @Before
  public void startGame() {
    host = GodotHost.start();
    plugin = host.plugin;
  }

  /** A new process in which Play Games did not start at launch. */
  private void restartWithoutGames(String mode) {
    // Turning this stored flag off before the restart means the new process does not start Play
    // Games at launch; commit writes synchronously, so the value is stored before the restart.
    host.activity.getSharedPreferences("the_ball_play_games", Context.MODE_PRIVATE).edit()
        .putBoolean("silent_games_allowed", false).commit();
    host = GodotHost.restart();
    plugin = host.plugin;
    // Services, then privacy mode, in that order, as every caller here expects.
    plugin.initialize_services();
    plugin.set_privacy_mode(mode);
    // Drains the main looper so that whatever the two calls above posted has run before the caller
    // continues.
    host.idle();
  }

  /**
   * Initialises services, picks standard privacy, enables ads, then drains the looper; after it
   * returns the tests expect consent obtained and both ad types loaded.
   */
  private void enableAds() {
    plugin.initialize_services();
    plugin.set_privacy_mode("standard");
    plugin.enable_ads();
    host.idle();
  }

  /**
   * Calls get_ad_diagnostics twice with the looper drained in between and parses only the second
   * answer, so any work the first call posted has completed first.
   */
  private JSONObject diagnostics() throws Exception {
    plugin.get_ad_diagnostics();
    host.idle();
    return new JSONObject(plugin.get_ad_diagnostics());
  }

  @Test
  public void settingsAreReadAndBadUnitsOrATelevisionTurnAdsOff() throws Exception {
    // Before initialize_services runs, the blocked reason is not_started.
    assertEquals("not_started", new JSONObject(plugin.get_ad_diagnostics()).getString("blocked_reason"));
    // Edits the package's metadata bundle in place, so the next initialize_services sees the added
    // key.
    android.os.Bundle settings = shadowOf(host.activity.getPackageManager())
        .getInternalMutablePackageInfo("com.misarex.services").applicationInfo.metaData;
    // With this rewarded unit value, only the rewarded check turns false; Play Games and general
    // ads stay configured, as the three assertions below show.
    settings.putString("com.misarex.services.REWARDED_AD_UNIT", "ca-app-pub-39402560/5224354917");
    plugin.initialize_services();
    assertTrue(plugin.is_play_games_configured());
    assertTrue(plugin.is_ads_configured());
    assertFalse(plugin.is_rewarded_ads_configured());

    // Declaring the leanback feature and restarting turns ads off entirely, with unsupported_tv as
    // the blocked reason.
    shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    host = GodotHost.restart();
    plugin = host.plugin;
    plugin.initialize_services();
    assertFalse(plugin.is_ads_configured());
    assertEquals("unsupported_tv", diagnostics().getString("blocked_reason"));
  }

  @Test
  public void privacyModesAllowGamesAndAdsAsTheyShould() {
    // Each row is mode, expected sign-in success, expected rewarded load; child loads ads but
    // refuses sign-in, and the last spelling, none of the three modes, allows neither.
    Object[][] modes = {{"standard", true, true}, {"adult", true, true}, {"child", false, true}, {"chilld", false, false}};
    for (Object[] mode : modes) {
      // Every row starts a new process without Play Games at launch, so state from the previous
      // mode cannot carry over.
      restartWithoutGames((String) mode[0]);
      plugin.request_sign_in();
      plugin.enable_ads();
      host.idle();
      // The mode is the assertion message, so a failure names the row that broke.
      assertEquals((String) mode[0], mode[1], host.last("sign_in_result").get(0));
      assertEquals((String) mode[0], mode[2], plugin.is_rewarded_ad_loaded());
    }
  }

  @Test
  public void adsOnGetConsentStartTheSdkAndLoadThenTurnOff() throws Exception {
    enableAds();
    assertEquals(List.of(true), host.last("ads_availability_changed"));
    assertEquals(List.of(true), host.last("interstitial_availability_changed"));
    // In the consent state the fake reaches, privacy options are required.
    assertTrue(plugin.is_privacy_options_required());
    RequestConfiguration configuration = MobileAds.getRequestConfiguration();
    // Standard mode leaves the age treatment unspecified but still caps content at rating G.
    assertEquals(AgeRestrictedTreatment.UNSPECIFIED, configuration.getAgeRestrictedTreatment());
    assertEquals(RequestConfiguration.MAX_AD_CONTENT_RATING_G, configuration.getMaxAdContentRating());
    JSONObject snapshot = diagnostics();
    assertEquals("obtained", snapshot.getJSONObject("consent").getString("status"));
    // The first adapter the SDK reports must be READY.
    assertEquals("READY", snapshot.getJSONObject("sdk").getJSONArray("adapters").getJSONObject(0).getString("state"));
    assertEquals("none", snapshot.getString("blocked_reason"));

    // Showing privacy options drops the loaded rewarded ad at once; it is loaded again only once
    // the looper runs.
    plugin.show_privacy_options();
    assertFalse(plugin.is_rewarded_ad_loaded());
    host.idle();
    assertTrue(plugin.is_rewarded_ad_loaded());

    // Turning ads off after the SDK ran does not just stop: ads and privacy options signal false,
    // privacy_restart_required is emitted with no arguments, and diagnostics block with
    // privacy_restart.
    plugin.disable_ads();
    assertEquals(List.of(false), host.last("ads_availability_changed"));
    assertEquals(List.of(false), host.last("privacy_options_changed"));
    assertEquals(List.of(), host.last("privacy_restart_required"));
    assertEquals("privacy_restart", diagnostics().getString("blocked_reason"));
    // Within 200 ms of looper time the activity is finishing and the process has been killed.
    plugin.close_for_privacy_change();
    host.advance(200);
    assertTrue(host.activity.isFinishing());
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }

  @Test
  public void childModeAdsCarryTheChildTreatment() {
    // Child mode, then ads: the request configuration carries the CHILD treatment and the consent
    // request is tagged under the age of consent.
    restartWithoutGames("child");
    plugin.enable_ads();
    host.idle();
    assertTrue(plugin.is_rewarded_ad_loaded());
    assertEquals(AgeRestrictedTreatment.CHILD, MobileAds.getRequestConfiguration().getAgeRestrictedTreatment());
    assertTrue(UserMessagingPlatform.getConsentInformation(host.activity).getLastRequestParameters().isTagForUnderAgeOfConsent());
  }

  @Test
  public void rewardedAdIsShownOnceWithOneReward() {
    // Asked before ads are enabled, request 1 fails with the no-ad message.
    plugin.show_rewarded_ad(1);
    enableAds();
    assertTrue(plugin.is_rewarded_ad_loaded());
    // Request 2 starts showing; request 3, made while it is still showing, is refused with the
    // same message instead of waiting.
    plugin.show_rewarded_ad(2);
    assertTrue(plugin.is_ad_showing());
    plugin.show_rewarded_ad(3);
    // Draining the looper finishes the show: one shown, one earned and one closed signal, all for
    // request 2, and a new rewarded ad is loaded after it.
    host.idle();

    assertEquals(List.of(List.of(1, "No rewarded ad is available right now."),
        List.of(3, "No rewarded ad is available right now.")), host.signals("reward_failed"));
    assertEquals(List.of(List.of(2)), host.signals("reward_shown"));
    assertEquals(List.of(List.of(2)), host.signals("reward_earned"));
    assertEquals(List.of(List.of(2)), host.signals("reward_closed"));
    assertFalse(plugin.is_ad_showing());
    assertTrue(plugin.is_rewarded_ad_loaded());
  }

  @Test
  public void interstitialIsShownOnce() {
    enableAds();
    plugin.show_interstitial_ad(4);
    // The second request comes before the first ad closes and fails; the looper run then shows and
    // closes request 4 and loads another interstitial.
    plugin.show_interstitial_ad(5);
    host.idle();

    assertEquals(List.of(List.of(4)), host.signals("interstitial_shown"));
    assertEquals(List.of(List.of(4)), host.signals("interstitial_closed"));
    assertEquals(List.of(List.of(5, "No interstitial ad is available right now.")), host.signals("interstitial_failed"));
    assertTrue(plugin.is_interstitial_ad_loaded());
  }

  @Test
  public void consentUpdateErrorsAreRetriedWithBackOff() throws Exception {
    // Every consent update fails until this field is cleared.
    UserMessagingPlatform.getConsentInformation(host.activity).updateError = new FormError(2, "offline");
    enableAds();
    assertEquals("consent_error", diagnostics().getString("blocked_reason"));
    // Retries wait 30 s, then double to 60, 120 and 240, then stay capped at 300; each round
    // checks that the next main-looper task is exactly that far ahead, then advances past it, so
    // the fifth wait is 300000 ms, not 480000.
    for (long seconds : new long[] {30, 60, 120, 240, 300, 300}) {
      long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
      assertEquals(seconds * 1000, next - SystemClock.uptimeMillis());
      host.advance(seconds * 1000);
    }
    // With the error cleared, the next 300 s retry succeeds and a rewarded ad loads.
    UserMessagingPlatform.getConsentInformation(host.activity).updateError = null;
    host.advance(300_000);
    assertTrue(plugin.is_rewarded_ad_loaded());
  }

  @Test
  public void failedLoadsAreRetriedAndOldAdsAreNotShown() throws Exception {
    // The failure message contains an ad unit id, which diagnostics must show replaced by
    // [ad-unit].
    MobileAds.loadFailure = new LoadAdError(3, "No fill for ca-app-pub-3940256099942544/5224354917", "com.google.android.gms.ads");
    enableAds();
    assertEquals(List.of(false), host.last("ads_availability_changed"));
    JSONObject error = diagnostics().getJSONObject("rewarded").getJSONObject("last_error");
    assertEquals("No fill for [ad-unit]", error.getString("message"));
    MobileAds.loadFailure = null;
    // The load is retried 30 s after the failure and now succeeds.
    host.advance(30_000);
    assertTrue(plugin.is_rewarded_ad_loaded());

    // With loads failing again, after 55 minutes the ad loaded earlier no longer counts as loaded
    // and a show request fails instead of using it.
    MobileAds.loadFailure = new LoadAdError(3, "No fill", "com.google.android.gms.ads");
    host.advance(55 * 60_000);
    assertFalse(plugin.is_rewarded_ad_loaded());
    plugin.show_rewarded_ad(6);
    assertEquals(List.of(6, "No rewarded ad is available right now."), host.last("reward_failed"));
  }

  @Test
  @Config(qualifiers = "w640dp-h360dp")
  public void editorBannerShowsInsideTheAreaWhileAdsAreAllowed() throws Exception {
    enableAds();
    // Arguments are fractions of the surface as x, y, width, height, as the placement test below
    // traces; this is the lower half across the full width.
    plugin.set_editor_banner_area(0.0, 0.5, 1.0, 0.5);
    plugin.set_editor_banner_visible(true);
    host.idle();

    assertEquals(List.of(true), host.last("editor_banner_visibility_changed"));
    assertTrue(plugin.is_editor_banner_visible());
    assertEquals(1, host.signals("editor_banner_impression").size());
    assertEquals(320, plugin.get_editor_banner_width_px());
    assertEquals(50, plugin.get_editor_banner_height_px());
    // Called once, looper drained, then called again; the second answer is parsed as four numbers
    // after stripping the brackets.
    plugin.get_editor_banner_safe_area();
    host.idle();
    double[] area = Arrays.stream(plugin.get_editor_banner_safe_area().replaceAll("[\\[\\]]", "").split(","))
        .mapToDouble(Double::parseDouble).toArray();
    assertEquals(4, area.length);
    assertTrue(area[2] > 0 && area[3] > 0);
    assertTrue(diagnostics().getJSONObject("banner").getBoolean("visible"));

    // A 0.2 by 0.2 area is 128 by 72 px on this screen, narrower than the 320 px banner, so it
    // hides; restoring the lower half shows it again.
    plugin.set_editor_banner_area(0.0, 0.0, 0.2, 0.2);
    host.idle();
    assertFalse(plugin.is_editor_banner_visible());
    plugin.set_editor_banner_area(0.0, 0.5, 1.0, 0.5);
    host.idle();
    assertTrue(plugin.is_editor_banner_visible());
    // A visible keyboard frame from y 200 to the bottom overlaps the lower-half area and hides the
    // banner though the area itself is unchanged.
    InsetsController insets = host.activity.surface.getViewRootImpl().getInsetsController();
    InsetsState keyboard = new InsetsState(insets.getState(), true);
    keyboard.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime())
        .setFrame(0, 200, 640, 360).setVisible(true);
    insets.onStateChanged(keyboard);
    host.activity.surface.requestLayout();
    host.idle();
    assertFalse(plugin.is_editor_banner_visible());
    // Disabling ads signals the banner hidden, and the impression count is still one after the
    // banner was hidden and shown again.
    plugin.disable_ads();
    host.idle();
    assertEquals(List.of(false), host.last("editor_banner_visibility_changed"));
    assertFalse(plugin.is_editor_banner_visible());
    assertEquals(1, host.signals("editor_banner_impression").size());
  }

  @Test
  public void diagnosticErrorsAreMaskedAndCapped() {
    // Ad unit ids become [ad-unit], token and key query values and the Bearer credential become
    // [redacted], and other query values such as x=1 are kept.
    assertEquals("[ad-unit] https://a.b/c?x=1&token=[redacted]&key=[redacted] Bearer [redacted]",
        AdDiagnosticError.clean("ca-app-pub-3940256099942544~3347511713 https://a.b/c?x=1&token=s3cr3t&key=k Bearer ab.cd-ef"));
    assertEquals("", AdDiagnosticError.clean(null));
    // Longer text is cut to 400 characters.
    assertEquals(400, AdDiagnosticError.clean("x".repeat(900)).length());
  }

  @Test
  public void placementCentersTheBannerInsideTheAreaOrRefusesIt() {
    // With 1000 by 500 sizes and density 1, fractions 0.1, 0.2, 0.5, 0.3 give x 100 to 600 and y
    // 100 to 250; centring a 320 by 50 banner gives left 350 - 160 = 190 and top 175 - 25 = 150.
    EditorBannerSlot.Placement placement = EditorBannerSlot.placementFor(
        0, 0, 1000, 500, 1000, 500, 1f, Insets.NONE, 0.1, 0.2, 0.5, 0.3);
    assertEquals(List.of(190, 150, 320, 50), List.of(placement.left, placement.top, placement.width, placement.height));
    // At density 2 the banner needs 640 by 100 px, wider than the 500 px area, so there is no
    // placement.
    assertNull(EditorBannerSlot.placementFor(0, 0, 1000, 500, 1000, 500, 2f, Insets.NONE, 0.1, 0.2, 0.5, 0.3));
    // A 120 px top inset reaching past the area's top edge at 100 is enough to refuse it.
    assertNull(EditorBannerSlot.placementFor(0, 0, 1000, 500, 1000, 500, 1f, Insets.of(0, 120, 0, 0), 0.1, 0.2, 0.5, 0.3));
    // An area at x 0.6 with width 0.5 runs to 1.1, past the right edge, and is refused.
    assertNull(EditorBannerSlot.placementFor(0, 0, 1000, 500, 1000, 500, 1f, Insets.NONE, 0.6, 0.2, 0.5, 0.3));

    // Insets of 100 on each side leave 100 to 900 by 100 to 400, which as fractions of 1000 by 500
    // is x 0.1, y 0.2, width 0.8, height 0.6.
    assertEquals("[0.1, 0.2, 0.8, 0.6]", Arrays.toString(EditorBannerSlot.normalizedSafeAreaFor(
        0, 0, 1000, 500, 1000, 500, Insets.of(100, 100, 100, 100))));
    // Left and right insets of 600 and 500 exceed the 1000 width together, so the result is all
    // zeros.
    assertEquals("[0.0, 0.0, 0.0, 0.0]", Arrays.toString(EditorBannerSlot.normalizedSafeAreaFor(
        0, 0, 1000, 500, 1000, 500, Insets.of(600, 0, 500, 0))));
  }
}
