// The start command's example: a short game session through the engine's host, printing each call and each signal.
package com.misarex.services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Asserts nothing; it prints each call and the signals that call produced, in emission order.
 */
@RunWith(RobolectricTestRunner.class)
public class GodotHostExample {
  private GodotHost host;
  private int printed;

  @Test
  public void playsAShortSession() {
    host = GodotHost.start();
    // Pausing then resuming the started activity is what reaches onMainResume.
    call("onMainResume()", () -> host.controller.pause().resume());
    call("initialize_services()", host.plugin::initialize_services);
    call("set_privacy_mode(\"standard\")", () -> host.plugin.set_privacy_mode("standard"));
    call("request_sign_in()", host.plugin::request_sign_in);
    // The signed-in player's id, passed to the leaderboard calls that follow.
    String player = host.plugin.get_player_id();
    System.out.println("  get_player_id() = " + player);
    call("submit_leaderboard_score(\"CgkI_best_time\", \"83125\", 1, \"" + player + "\")",
        () -> host.plugin.submit_leaderboard_score("CgkI_best_time", "83125", 1, player));
    call("request_leaderboard_top(\"CgkI_best_time\", 2, \"" + player + "\")",
        () -> host.plugin.request_leaderboard_top("CgkI_best_time", 2, player));
    call("enable_ads()", host.plugin::enable_ads);
    System.out.println("  is_rewarded_ad_loaded() = " + host.plugin.is_rewarded_ad_loaded());
    call("show_rewarded_ad(3)", () -> host.plugin.show_rewarded_ad(3));
  }

  private void call(String text, Runnable call) {
    System.out.println("> " + text);
    call.run();
    host.idle();
    // printed counts signals already shown across calls, so each call prints only its new ones.
    while (printed < ShadowGodotPlugin.emitted.size()) {
      System.out.println("  signal " + ShadowGodotPlugin.emitted.get(printed++));
    }
  }
}
