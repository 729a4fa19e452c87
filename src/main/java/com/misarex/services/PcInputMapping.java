/*
 * Turns a JSON description of controls into a Play Games input map and registers it with the
 * input-mapping client, but only where DeviceCapabilities reports a Play Games PC. update skips
 * publishing when the JSON string equals the last one published, and publishes nothing once
 * destroy has cleared the provider and dropped the client. parse validates strictly and throws on
 * any out-of-range count, label, id, keycode or mouse name, so a bad map leaves the previously
 * published one in place.
 */
package com.misarex.services;

import android.content.Context;
import android.util.Log;

import com.google.android.libraries.play.games.inputmapping.Input;
import com.google.android.libraries.play.games.inputmapping.InputMappingClient;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputAction;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputControls;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputGroup;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputIdentifier;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputMap;
import com.google.android.libraries.play.games.inputmapping.datamodel.MouseSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Keeps the PC-only in-game input map published for the current process. */
final class PcInputMapping {
  private static final String TAG = "TheBallPcInput";
  /**
   * Version string used in every InputIdentifier this class builds.
   */
  private static final String MAP_VERSION = "1";
  /**
   * Passed as the last argument to every action, group and map create call.
   */
  private static final int NO_REMAP = 2;

  private InputMappingClient client;
  /**
   * Last JSON string that was published; it is null before the first publish and after destroy, so
   * the next update parses again.
   */
  private String publishedJson;
  private boolean destroyed;

  PcInputMapping() {}

  /**
   * Returns true when the map was published or already matches. It returns false after destroy,
   * off PC, for null JSON, or when parsing or registration throws.
   */
  boolean update(Context context, String json) {
    if (destroyed || !DeviceCapabilities.isPlayGamesPc(context) || json == null) return false;
    if (json.equals(publishedJson)) return true;
    try {
      InputMap map = parse(json);
      if (client == null) client = Input.getInputMappingClient(context);
      // The lambda captures the parsed map, so the provider hands back the same object on every
      // request.
      client.setInputMappingProvider(() -> map);
      // Recorded only after registration succeeds, so a failed attempt is retried on the next call
      // with the same JSON.
      publishedJson = json;
      Log.i(TAG, "Published " + map.inputGroups().size() + " input groups");
      return true;
    } catch (JSONException | RuntimeException error) {
      Log.w(TAG, "Could not publish PC controls", error);
      return false;
    }
  }

  void destroy() {
    // Permanent: update refuses every later call on this instance.
    destroyed = true;
    if (client != null) {
      try { client.clearInputMappingProvider(); } catch (RuntimeException error) {
        Log.w(TAG, "Could not clear PC controls", error);
      }
    }
    client = null;
    publishedJson = null;
  }

  /**
   * Limits: at most 65,536 chars of JSON, 1 to 16 groups, and 1 to 128 actions per group.
   */
  static InputMap parse(String json) throws JSONException {
    if (json.length() > 64 * 1024) throw new IllegalArgumentException("Input map is too large");
    JSONObject object = new JSONObject(json);
    JSONArray groups = object.getJSONArray("groups");
    if (groups.length() == 0 || groups.length() > 16) {
      throw new IllegalArgumentException("Invalid group count");
    }
    List<InputGroup> groupList = new ArrayList<>();
    // Group ids and action ids are each unique across the whole map, but a group and an action may
    // share a value. The map's own identifier uses 0, which uniqueId never accepts.
    Set<Long> groupIds = new HashSet<>();
    Set<Long> actionIds = new HashSet<>();
    for (int g = 0; g < groups.length(); g++) {
      JSONObject group = groups.getJSONObject(g);
      long groupId = uniqueId(group, groupIds);
      JSONArray actions = group.getJSONArray("actions");
      if (actions.length() == 0 || actions.length() > 128) {
        throw new IllegalArgumentException("Invalid action count");
      }
      List<InputAction> actionList = new ArrayList<>();
      for (int a = 0; a < actions.length(); a++) {
        JSONObject action = actions.getJSONObject(a);
        long actionId = uniqueId(action, actionIds);
        // A missing "keys" or "mouse" array yields an empty list, but the check below requires at
        // least one of the two to be non-empty.
        List<Integer> keys = keyCodes(action.optJSONArray("keys"));
        List<Integer> mouse = mouseActions(action.optJSONArray("mouse"));
        if (keys.isEmpty() && mouse.isEmpty()) {
          throw new IllegalArgumentException("Action needs a control");
        }
        actionList.add(InputAction.create(
            label(action),
            InputControls.create(keys, mouse),
            InputIdentifier.create(MAP_VERSION, actionId),
            NO_REMAP));
      }
      groupList.add(InputGroup.create(
          label(group),
          Collections.unmodifiableList(actionList),
          InputIdentifier.create(MAP_VERSION, groupId),
          NO_REMAP));
    }
    return InputMap.create(
        Collections.unmodifiableList(groupList),
        MouseSettings.create(false, false),
        InputIdentifier.create(MAP_VERSION, 0L),
        NO_REMAP,
        Collections.emptyList());
  }

  /**
   * The id must be positive and not yet in the set, since Set.add returns false for a repeat: ids
   * 3, 5, 3 fail on the third.
   */
  private static long uniqueId(JSONObject object, Set<Long> used) throws JSONException {
    long value = object.getLong("id");
    if (value <= 0 || !used.add(value)) throw new IllegalArgumentException("Invalid or duplicate input ID");
    return value;
  }

  /**
   * The label is trimmed and must then be 1 to 160 chars.
   */
  private static String label(JSONObject object) throws JSONException {
    String value = object.getString("label").trim();
    if (value.isEmpty() || value.length() > 160) throw new IllegalArgumentException("Invalid input label");
    return value;
  }

  /**
   * Up to 8 distinct codes, each from 1 to 1024, kept in their given order: [29, 59] passes, while
   * [29, 29] or [0] throws.
   */
  private static List<Integer> keyCodes(JSONArray array) throws JSONException {
    if (array == null) return Collections.emptyList();
    if (array.length() > 8) throw new IllegalArgumentException("Too many combined keys");
    List<Integer> values = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      int code = array.getInt(i);
      if (code <= 0 || code > 1024 || values.contains(code)) {
        throw new IllegalArgumentException("Invalid keycode");
      }
      values.add(code);
    }
    return Collections.unmodifiableList(values);
  }

  /**
   * Maps up to 8 distinct names to the SDK's mouse codes in order; an unknown or repeated name
   * throws.
   */
  private static List<Integer> mouseActions(JSONArray array) throws JSONException {
    if (array == null) return Collections.emptyList();
    if (array.length() > 8) throw new IllegalArgumentException("Too many mouse controls");
    List<Integer> values = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      String action = array.getString(i);
      // Mouse action codes of the input SDK.
      int code = switch (action) {
        case "left_click" -> 0;
        case "right_click" -> 1;
        case "middle_click" -> 2;
        case "forward_click" -> 3;
        case "back_click" -> 4;
        case "scroll_up" -> 5;
        case "scroll_down" -> 6;
        case "movement" -> 7;
        case "left_drag" -> 8;
        case "right_drag" -> 9;
        default -> throw new IllegalArgumentException("Unknown mouse control");
      };
      if (values.contains(code)) throw new IllegalArgumentException("Duplicate mouse control");
      values.add(code);
    }
    return Collections.unmodifiableList(values);
  }
}
