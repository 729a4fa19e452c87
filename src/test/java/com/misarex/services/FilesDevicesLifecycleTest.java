/*
 * Covers the plug-in's level file transfers through the document picker and the share chooser, its
 * device checks, the PC input map it publishes, and what destroying the activity does to requests
 * still pending. File tests start an operation, answer the picker through the shadow activity,
 * then wait with host.await because the reply is produced off the main thread and comes back
 * through the main looper as a level_file_result carrying the request id and a JSON body. Input
 * maps are read back from the provider registered with the input-mapping client, and lifecycle
 * steps are driven through the host's activity controller.
 */
package com.misarex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.play.games.inputmapping.Input;
import com.google.android.libraries.play.games.inputmapping.InputMappingProvider;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputMap;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class FilesDevicesLifecycleTest {
  /**
   * One group with two actions: action 10 bound to key code 62 and action 11 bound to a left
   * click.
   */
  private static final String MAP = "{\"groups\":[{\"id\":1,\"label\":\"Move\",\"actions\":["
      + "{\"id\":10,\"label\":\"Jump\",\"keys\":[62]},{\"id\":11,\"label\":\"Aim\",\"mouse\":[\"left_click\"]}]}]}";
  private GodotHost host;
  private TheBallServices plugin;

  @Before
  public void startGame() {
    host = GodotHost.start();
    plugin = host.plugin;
  }

  /**
   * Checks that the latest level_file_result belongs to this request and parses its JSON body;
   * with no such signal, last returns null and the get throws.
   */
  private JSONObject fileResult(int request) throws Exception {
    List<Object> result = host.last("level_file_result");
    assertEquals(request, result.get(0));
    return new JSONObject((String) result.get(1));
  }

  /**
   * Answers the picker the plug-in started: a null document is a cancel, anything else is
   * RESULT_OK with the uri; then waits for the reply to come back through the looper.
   */
  private void pick(Uri document) {
    IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
    shadowOf(host.activity).receiveResult(picker.intent,
        document == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(document));
    host.await("level_file_result");
  }

  /**
   * Writes the bytes under ball-shares/picked in the cache and returns a uri from the package's
   * FileProvider, so the import reads through the content resolver as with a real picked document.
   */
  private Uri document(String name, byte[] bytes) throws Exception {
    File file = new File(host.activity.getCacheDir(), "ball-shares/picked/" + name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), bytes);
    return FileProvider.getUriForFile(host.activity, "com.misarex.services.ballfiles", file);
  }

  private InputMap publishedMap() {
    InputMappingProvider provider = Input.getInputMappingClient(host.activity).getInputMappingProvider();
    // Null when no provider has been registered, which is how tests see that no map is published.
    return provider == null ? null : provider.onProvideInputMap();
  }

  @Test
  public void importReadsThePickedDocumentWithItsName() throws Exception {
    plugin.import_level_file(1);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(host.activity).peekNextStartedActivityForResult().intent.getAction());
    // The text holds a non-ASCII character, which must come back unchanged after the UTF-8 round
    // trip.
    pick(document("Canyon.ball", "{\"tiles\":\"é\"}".getBytes(StandardCharsets.UTF_8)));

    JSONObject result = fileResult(1);
    assertTrue(result.getBoolean("ok"));
    assertEquals("{\"tiles\":\"é\"}", result.getString("text"));
    assertEquals("Canyon.ball", result.getString("file_name"));
  }

  @Test
  public void saveWritesTheTextOverALongerFile() throws Exception {
    File target = new File(host.activity.getFilesDir(), "saved.ball");
    // The target already holds longer text, so finding only the new JSON afterwards shows the old
    // bytes were cut off rather than partly overwritten.
    Files.write(target.toPath(), "a much longer previous map".getBytes(StandardCharsets.UTF_8));
    plugin.save_level_file(2, " a/b.BALL", "{\"v\":2}");
    Intent picker = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    // The suggested title is trimmed, its slash replaced by an underscore and its extension
    // lower-cased.
    assertEquals("a_b.ball", picker.getStringExtra(Intent.EXTRA_TITLE));
    pick(Uri.fromFile(target));

    assertTrue(fileResult(2).getBoolean("ok"));
    assertEquals("{\"v\":2}", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
  }

  @Test
  public void shareHandsAReadableContentUriToTheChooserAndDropsOldShares() throws Exception {
    File old = new File(host.activity.getCacheDir(), "ball-shares/old");
    File recent = new File(host.activity.getCacheDir(), "ball-shares/recent");
    assertTrue(old.mkdirs() && recent.mkdirs() && new File(old, "x.ball").createNewFile());
    // old is backdated eight days and recent keeps the current time; sharing must delete the first
    // and keep the second.
    old.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);

    // Sharing opens no picker; the reply still comes back through the looper, hence the wait.
    plugin.share_level_file(3, "Run", "{\"v\":3}");
    host.await("level_file_result");

    JSONObject result = fileResult(3);
    assertTrue(result.getBoolean("ok"));
    // The bare name Run gets the .ball extension.
    assertEquals("Run.ball", result.getString("file_name"));
    Intent chooser = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The send intent inside the chooser carries a content uri of the package's own authority with
    // read permission granted, and the resolver returns the shared text.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("com.misarex.services.ballfiles", shared.getAuthority());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    try (InputStream input = host.activity.getContentResolver().openInputStream(shared)) {
      assertEquals("{\"v\":3}", new String(input.readAllBytes(), StandardCharsets.UTF_8));
    }
    assertFalse(old.exists());
    assertTrue(recent.exists());
  }

  @Test
  public void fileOperationsRefuseASecondOneCancelledPicksAndBadText() throws Exception {
    plugin.import_level_file(1);
    // While the import picker is open, the share is refused at once; the later cancel still
    // answers request 1.
    plugin.share_level_file(2, "x", "{}");
    assertEquals("Another file operation is already open.", fileResult(2).getString("error"));
    pick(null);
    assertTrue(fileResult(1).getBoolean("cancelled"));

    // Empty text and oversized text get one message; 8 Mi plus one two-byte characters is just
    // over 16 MiB once encoded.
    plugin.save_level_file(3, "x", "");
    assertEquals("This map file is too large or empty.", fileResult(3).getString("error"));
    plugin.share_level_file(4, "x", "é".repeat(8 * 1024 * 1024 + 1));
    assertEquals("This map file is too large or empty.", fileResult(4).getString("error"));

    plugin.import_level_file(5);
    // These bytes are not valid UTF-8, so the import is refused with the read error instead of
    // returning altered text.
    pick(document("binary.ball", new byte[] {(byte) 0xC3, (byte) 0x28, 0x00}));
    assertEquals("This file could not be read. Choose a .ball text file smaller than 16 MB.",
        fileResult(5).getString("error"));
  }

  @Test
  public void safeNamesAreCleanedAndCapped() {
    // Input and expected output pairs: slash and extension case are cleaned, an empty name falls
    // back to My map.ball, and a 100-character stem is cut to 90 before the extension.
    for (String[] names : new String[][] {{" a/b.BALL", "a_b.ball"}, {"", "My map.ball"},
        {"x".repeat(100) + ".ball", "x".repeat(90) + ".ball"}}) {
      // safeName is reached by reflection through its name, so renaming it fails this test only at
      // run time.
      assertEquals(names[1], ReflectionHelpers.callStaticMethod(LevelFileTransfer.class, "safeName",
          ClassParameter.from(String.class, names[0])));
    }
  }

  @Test
  public void deviceChecksFollowTheUiModeAndSystemFeatures() {
    assertFalse(plugin.is_television_device());
    assertFalse(plugin.is_play_games_pc_device());
    // The TV check follows the UI mode type and the PC check the system feature; both change
    // without a restart.
    shadowOf((UiModeManager) host.activity.getSystemService(Context.UI_MODE_SERVICE))
        .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    shadowOf(host.activity.getPackageManager()).setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
    assertTrue(plugin.is_television_device());
    assertTrue(plugin.is_play_games_pc_device());
  }

  @Test
  public void pcInputMapIsPublishedOnAPcKeptOverABadMapAndClearedOnDestroy() {
    // Without the PC feature nothing is published.
    plugin.update_pc_input_map(MAP);
    assertNull(publishedMap());

    shadowOf(host.activity.getPackageManager()).setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
    plugin.update_pc_input_map(MAP);
    // The second map gives both actions id 10; it is rejected and the first map stays published.
    plugin.update_pc_input_map(MAP.replace("\"id\":11", "\"id\":10"));
    InputMap map = publishedMap();
    assertEquals("Move", map.inputGroups().get(0).groupLabel());
    assertEquals(List.of(62), map.inputGroups().get(0).inputActions().get(0).inputControls().keycodes());
    // left_click is published as mouse action 0.
    assertEquals(List.of(0), map.inputGroups().get(0).inputActions().get(1).inputControls().mouseActions());

    // Destroying the activity removes the published provider.
    host.controller.pause().stop().destroy();
    assertNull(publishedMap());
  }

  @Test
  public void malformedInputMapsAreRejected() throws Exception {
    String group = "{\"groups\":[{\"id\":1,\"label\":\"G\",\"actions\":[%s]}]}";
    String action = "{\"id\":2,\"label\":\"%s\",\"keys\":%s,\"mouse\":%s}";
    // Each entry breaks one rule, in order: padding past 64 KiB, no groups, 17 empty groups, a
    // group with no actions, 129 actions, id 0, two actions sharing id 2, a blank label, a
    // 161-character label, key code 1025, a repeated key, nine keys, an unknown mouse action, a
    // repeated mouse action, and an action with neither keys nor mouse.
    String[] malformed = {
        "{\"groups\":[]," + "\"pad\":\"" + "x".repeat(64 * 1024) + "\"}",
        "{\"groups\":[]}",
        "{\"groups\":[" + "{},".repeat(16) + "{}]}",
        String.format(group, ""),
        String.format(group, (String.format(action, "A", "[1]", "[]") + ",").repeat(128) + String.format(action, "A", "[1]", "[]")),
        String.format(group, String.format(action, "A", "[1]", "[]").replace("\"id\":2", "\"id\":0")),
        String.format(group, String.format(action, "A", "[1]", "[]") + "," + String.format(action, "B", "[2]", "[]")),
        String.format(group, String.format(action, " ", "[1]", "[]")),
        String.format(group, String.format(action, "L".repeat(161), "[1]", "[]")),
        String.format(group, String.format(action, "A", "[1025]", "[]")),
        String.format(group, String.format(action, "A", "[3,3]", "[]")),
        String.format(group, String.format(action, "A", "[1,2,3,4,5,6,7,8,9]", "[]")),
        String.format(group, String.format(action, "A", "[]", "[\"wheel\"]")),
        String.format(group, String.format(action, "A", "[]", "[\"movement\",\"movement\"]")),
        String.format(group, String.format(action, "A", "[]", "[]")),
    };
    for (String json : malformed) {
      // The message is the first 120 characters, so a failure names the input without printing the
      // padding.
      assertThrows(json.substring(0, Math.min(json.length(), 120)), Exception.class, () -> PcInputMapping.parse(json));
    }
    // The smallest accepted map: one action with one key and a movement mouse action.
    assertNotNull(PcInputMapping.parse(String.format(group, String.format(action, "A", "[1]", "[\"movement\"]"))));
  }

  @Test
  public void destroyEndsPendingFileAuthAndRankingRequests() throws Exception {
    // Both fakes return tasks that never complete, so the auth and ranking requests are still
    // pending when the activity is destroyed.
    PlayGames.signInClient = new GamesSignInClient() {
      @Override
      public Task<String> requestServerSideAccess(String clientId, boolean refresh) {
        return new TaskCompletionSource<String>().getTask();
      }
    };
    PlayGames.leaderboardsClient = new LeaderboardsClient() {
      @Override
      public Task<com.google.android.gms.games.AnnotatedData<LeaderboardScores>> loadTopScores(
          String id, int span, int collection, int max, boolean reload) {
        return new TaskCompletionSource<com.google.android.gms.games.AnnotatedData<LeaderboardScores>>().getTask();
      }
    };
    plugin.initialize_services();
    plugin.set_privacy_mode("standard");
    plugin.request_sign_in();
    host.idle();
    // The signed-in player's id; the auth and ranking calls are given it because other ids are
    // refused.
    String id = plugin.get_player_id();
    plugin.import_level_file(1);
    plugin.request_server_auth_code("1-a.apps.googleusercontent.com", id, 2);
    plugin.request_leaderboard_top("board", 3, id);
    host.idle();

    // Pause, stop, then destroy, as a real close would run them, with all three requests still
    // open.
    host.controller.pause().stop().destroy();

    JSONObject file = fileResult(1);
    assertTrue(file.getBoolean("cancelled"));
    assertEquals("File transfer interrupted.", file.getString("error"));
    // Auth fails with empty code and id; ranking answers an empty list with the connection
    // message.
    assertEquals(List.of(2, false, "", "", "Community authentication was interrupted."), host.last("server_auth_code_result"));
    assertEquals(List.of(3, false, "[]", "World rankings could not be loaded. Check your connection and try again."),
        host.last("leaderboard_top_result"));
  }
}
