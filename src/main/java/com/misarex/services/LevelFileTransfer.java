/*
 * Moves map text between the app and user-chosen documents. Open and save go through the system
 * document pickers, and share writes a copy into a cache folder served through a FileProvider.
 * Only one operation runs at a time: begin claims activeRequest, and finish releases it, clears
 * the pending save data and reports a JSON result, tagged with the caller's request number,
 * through the result callback. Stream work runs on one background thread, and each completion is
 * posted back to the UI thread, where it is dropped if activeRequest no longer matches the request
 * that started it. Picker results must be passed into onResult, and destroy ends any open
 * operation and shuts the worker down.
 */
package com.misarex.services;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.json.JSONObject;

/** Transfers user-selected .ball maps through Android Uri streams. */
final class LevelFileTransfer {
  /**
   * Request codes for startActivityForResult; onResult ignores results that carry any other code.
   */
  private static final int OPEN_MAP = 7411;
  private static final int SAVE_MAP = 7412;
  /**
   * Seven days in milliseconds, 7 × 24 × 60 × 60 × 1000 = 604,800,000; the long literals keep the
   * product in long arithmetic.
   */
  private static final long SHARE_RETENTION_MILLIS = 7L * 24L * 60L * 60L * 1000L;
  /**
   * 16 × 1024 × 1024 = 16,777,216 bytes, the limit both for the UTF-8 size of outgoing text and
   * for the bytes read during an import.
   */
  private static final int MAX_BYTES = 16 * 1024 * 1024;

  private final Supplier<Activity> host;
  private final BiConsumer<Integer, String> result;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Request number of the open operation, or -1 when idle; begin and destroy treat any value of
   * zero or more as busy.
   */
  private int activeRequest = -1;
  /**
   * Holds the save text and its sanitized name from save until onResult copies them; finish resets
   * both to empty.
   */
  private String pendingText = "";
  private String pendingName = "";

  LevelFileTransfer(Supplier<Activity> host, BiConsumer<Integer, String> result) {
    this.host = host;
    this.result = result;
  }

  /**
   * Accepts any MIME type; the chosen document comes back through onResult with OPEN_MAP, and a
   * launch failure releases the claim with an error.
   */
  void open(int request) {
    if (!begin(request)) return;
    try {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
      host.get().startActivityForResult(intent, OPEN_MAP);
    } catch (Exception error) {
      finish(false, false, "", "", "The file picker could not be opened.");
    }
  }

  /**
   * The text is validated and stored before the dialog opens so that onResult can write it once
   * the user picks a location.
   */
  void save(int request, String fileName, String text) {
    if (!begin(request)) return;
    if (!validText(text)) {
      finish(false, false, "", "", "This map file is too large or empty.");
      return;
    }
    pendingText = text;
    pendingName = safeName(fileName);
    try {
      Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream");
      intent.putExtra(Intent.EXTRA_TITLE, pendingName);
      host.get().startActivityForResult(intent, SAVE_MAP);
    } catch (Exception error) {
      finish(false, false, "", "", "The save dialog could not be opened.");
    }
  }

  void share(int request, String fileName, String text) {
    if (!begin(request)) return;
    if (!validText(text)) {
      finish(false, false, "", "", "This map file is too large or empty.");
      return;
    }
    // The activity is fetched on the calling thread, and the background task and both UI callbacks
    // use that same instance.
    Activity activity = host.get();
    String displayName = safeName(fileName);
    // Old share folders are pruned first, then the file goes into a fresh UUID-named folder so
    // that shares with the same display name never overwrite each other.
    worker.execute(() -> {
      Uri uri;
      try {
        File root = new File(activity.getCacheDir(), "ball-shares");
        if (!root.exists() && !root.mkdirs()) throw new IllegalStateException("cache");
        // Drop share folders older than a week.
        File[] existingShares = root.listFiles();
        if (existingShares != null) {
          for (File candidate : existingShares) {
            // A folder last modified eight days ago has an age of 691,200,000 ms, which exceeds
            // 604,800,000, so its plain files are deleted and then the folder itself is removed.
            if (candidate.isDirectory()
                && System.currentTimeMillis() - candidate.lastModified() > SHARE_RETENTION_MILLIS) {
              File[] staleFiles = candidate.listFiles();
              if (staleFiles != null) {
                for (File stale : staleFiles) {
                  if (stale.isFile()) stale.delete();
                }
              }
              candidate.delete();
            }
          }
        }
        File directory = new File(root, UUID.randomUUID().toString());
        if (!directory.mkdirs()) throw new IllegalStateException("directory");
        File output = new File(directory, displayName);
        try (FileOutputStream stream = new FileOutputStream(output)) {
          stream.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // getUriForFile throws for a file outside the provider's configured paths, and the catch
        // below reports that as a preparation failure.
        String authority = activity.getPackageName() + ".ballfiles";
        uri = FileProvider.getUriForFile(activity, authority, output);
      } catch (Exception error) {
        activity.runOnUiThread(() -> {
          // The operation may already have been ended by destroy, so only a still-matching request
          // is finished.
          if (activeRequest == request) finish(false, false, "", "", "The map could not be prepared for sharing.");
        });
        return;
      }
      activity.runOnUiThread(() -> {
        if (activeRequest != request) return;
        try {
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("application/octet-stream");
          intent.putExtra(Intent.EXTRA_STREAM, uri);
          // The ClipData and the read-grant flag give the receiving app permission to read the
          // content Uri.
          intent.setClipData(ClipData.newUri(activity.getContentResolver(), displayName, uri));
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          activity.startActivity(Intent.createChooser(intent, "Share your .ball map"));
          // Success is reported once the chooser starts; whether a target app actually receives
          // the file is not tracked.
          finish(true, false, "", displayName, "");
        } catch (Exception error) {
          finish(false, false, "", "", "No app could share this map.");
        }
      });
    });
  }

  /**
   * Acts only on the two picker codes while an operation is open. A non-OK code or a missing Uri
   * is reported as cancelled, with no error text.
   */
  void onResult(int request, int code, Intent data) {
    if (request != OPEN_MAP && request != SAVE_MAP) return;
    if (activeRequest < 0) return;
    if (code != Activity.RESULT_OK || data == null || data.getData() == null) {
      finish(false, true, "", "", "");
      return;
    }
    // The owner and the pending values are copied on the UI thread because finish clears the
    // fields, possibly before the worker task runs.
    int owner = activeRequest;
    Activity activity = host.get();
    Uri uri = data.getData();
    String text = pendingText;
    String fallbackName = pendingName;
    worker.execute(() -> {
      String imported = "";
      String displayName = fallbackName;
      try {
        if (request == SAVE_MAP) {
          // Mode "wt" truncates the target, so a shorter map fully replaces the old contents.
          try (OutputStream output = activity.getContentResolver().openOutputStream(uri, "wt")) {
            if (output == null) throw new IllegalStateException("output");
            output.write(text.getBytes(StandardCharsets.UTF_8));
            output.flush();
          }
        } else {
          // This default is used when the provider returns no row for the display name.
          displayName = "Imported map.ball";
          try (Cursor cursor = activity.getContentResolver().query(
              uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) displayName = cursor.getString(0);
          }
          try (InputStream input = activity.getContentResolver().openInputStream(uri);
               ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) throw new IllegalStateException("input");
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
              // The check runs before each write: 16,770,000 bytes buffered plus a 16,384-byte
              // read gives 16,786,384, which is over 16,777,216, so the import fails.
              if (output.size() + count > MAX_BYTES) throw new IllegalArgumentException("size");
              output.write(buffer, 0, count);
            }
            // REPORT makes malformed bytes throw instead of being replaced, so a binary file fails
            // with the read error.
            imported = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(output.toByteArray())).toString();
          }
        }
      } catch (Exception error) {
        activity.runOnUiThread(() -> {
          if (activeRequest != owner) return;
          finish(false, false, "", "", request == OPEN_MAP
              ? "This file could not be read. Choose a .ball text file smaller than 16 MB."
              : "The map could not be saved in that location.");
        });
        return;
      }
      // Effectively final copies for the UI lambda.
      String resultText = imported;
      String resultName = displayName;
      activity.runOnUiThread(() -> {
        if (activeRequest == owner) finish(true, false, resultText, resultName, "");
      });
    });
  }

  void destroy() {
    // Any queued worker callbacks later find the owner changed and report nothing.
    if (activeRequest >= 0) finish(false, true, "", "", "File transfer interrupted.");
    worker.shutdown();
  }

  /**
   * A rejection is sent straight to the callback without touching activeRequest, so an operation
   * that is already running is unaffected. It is also rejected when the host returns no activity.
   */
  private boolean begin(int request) {
    if (activeRequest >= 0 || host.get() == null) {
      result.accept(request, response(false, false, "", "", "Another file operation is already open."));
      return false;
    }
    activeRequest = request;
    return true;
  }

  /**
   * Rejects null, empty text, or text whose UTF-8 encoding is longer than MAX_BYTES.
   */
  private boolean validText(String text) {
    return text != null && !text.isEmpty()
        && text.getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES;
  }

  /**
   * "Level: 1/2.BALL " becomes "Level_ 1_2.BALL" after replacement and trim, then "Level_ 1_2"
   * once the suffix is stripped, and finally "Level_ 1_2.ball". The base is cut to 90 chars, and
   * an empty, "." or ".." base falls back to "My map".
   */
  private static String safeName(String value) {
    String name = value == null ? "My map" : value;
    name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    if (name.toLowerCase(Locale.ROOT).endsWith(".ball")) {
      name = name.substring(0, name.length() - ".ball".length());
    }
    name = name.substring(0, Math.min(name.length(), 90));
    if (name.isEmpty() || name.equals(".") || name.equals("..")) name = "My map";
    return name + ".ball";
  }

  private void finish(boolean ok, boolean cancelled, String text, String fileName, String error) {
    // The owner is read before the reset so that the callback gets the right request number, and
    // the state is cleared first so the callback can start a new operation.
    int owner = activeRequest;
    activeRequest = -1;
    pendingText = "";
    pendingName = "";
    result.accept(owner, response(ok, cancelled, text, fileName, error));
  }

  private static String response(
      boolean ok, boolean cancelled, String text, String fileName, String error) {
    try {
      return new JSONObject()
          .put("ok", ok).put("cancelled", cancelled).put("text", text)
          .put("file_name", fileName).put("error", error).toString();
    } catch (Exception ignored) {
      // Fixed fallback used if building the JSON throws.
      return "{\"ok\":false,\"error\":\"File operation failed.\"}";
    }
  }
}
