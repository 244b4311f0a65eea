/*
 * Fetches a JSON ringtone catalog over HTTPS, checks it, and keeps the last accepted copy in an
 * app-private file so it can be read back later. refresh reads the saved copy, sends its stored
 * ETag, follows up to four redirects by hand, decodes the new body and only then commits it and
 * the new ETag, while cached reads the same file. Both hold one shared lock, so refreshes and
 * reads of the file do not overlap. decode enforces the format rules on both paths, and matches
 * filters decoded tracks by a free-text query.
 */
package cn.obroza.ringtone;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Loads, validates and atomically persists the versioned cloud catalog. */
public final class Catalog {
  private static final String ENDPOINT =
      "https://catalog.example/"
          + "cloud-catalog/catalog/current.json";
  /**
   * Cap on catalog size in bytes (4 MiB), checked against both the declared Content-Length and the
   * bytes actually read.
   */
  private static final int MAX_BYTES = 4 * 1024 * 1024;
  private static final int MAX_TRACKS = 10000;
  private static final String TAG = "RingtoneCatalog";
  private static final Object STORE_LOCK = new Object();

  /**
   * Decoded catalog: the revision string and a read-only view of the track list.
   */
  static final class Snapshot {
    final String revision;
    final List<Track> tracks;
    Snapshot(String revision, List<Track> tracks) {
      this.revision = revision;
      this.tracks = Collections.unmodifiableList(tracks);
    }
  }

  private Catalog() {}

  /**
   * Returns the saved catalog, or null when no file exists yet or the saved bytes fail to read or
   * decode; a failure is only logged. Java monitors are reentrant, so refresh can call this while
   * already holding the lock.
   */
  static Snapshot cached(Context context) {
    synchronized (STORE_LOCK) {
      try (InputStream input = cache(context).openRead()) {
        return decode(read(input));
      } catch (FileNotFoundException ignored) {
        return null;
      } catch (IOException | JSONException e) {
        Log.w(TAG, "Cannot read saved catalog", e);
        return null;
      }
    }
  }

  static Snapshot refresh(Context context) throws IOException, JSONException {
    synchronized (STORE_LOCK) {
      SharedPreferences prefs = context.getSharedPreferences("cloud_catalog", Context.MODE_PRIVATE);
      Snapshot current = cached(context);
      // The ETag is sent only when a usable cached copy exists, so a 304 reply always has
      // something to return; a 304 without a cache falls through to the non-200 error.
      String etag = current == null ? "" : prefs.getString("etag", "");
      URL url = new URL(ENDPOINT);
      // Hops 0 to 4 allow five requests, so four redirects are followed and a redirect on the
      // fifth request leaves the loop and throws.
      for (int hop = 0; hop <= 4; hop++) {
        // Each hop is re-checked, so a redirect to plain HTTP or to a URL with user info is
        // refused.
        if (!secure(url)) throw new IOException("曲库地址要求 HTTPS");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
          // Redirects are handled here so that every Location passes secure() before it is
          // requested.
          connection.setInstanceFollowRedirects(false);
          connection.setConnectTimeout(7000);
          connection.setReadTimeout(10000);
          connection.setRequestProperty("Accept", "application/json");
          connection.setRequestProperty("Cache-Control", "no-cache");
          if (!etag.isEmpty()) connection.setRequestProperty("If-None-Match", etag);
          int status = connection.getResponseCode();
          if (status == HttpsURLConnection.HTTP_NOT_MODIFIED && current != null) return current;
          // Location is resolved against the current URL, so relative redirects work; a 3xx
          // without Location falls through to the error below.
          if (status >= 300 && status < 400 && connection.getHeaderField("Location") != null) {
            url = new URL(url, connection.getHeaderField("Location"));
            continue;
          }
          if (status != HttpsURLConnection.HTTP_OK) {
            throw new IOException("曲库返回 HTTP " + status);
          }
          // Rejects early when the server declares an oversized body; an unknown length reads as
          // -1 and is left to read().
          if (connection.getContentLengthLong() > MAX_BYTES) {
            throw new IOException("曲库文件过大");
          }
          byte[] bytes;
          try (InputStream input = connection.getInputStream()) {
            bytes = read(input);
          }
          // Decoding before writing means an invalid body throws here and the saved file stays
          // untouched.
          Snapshot next = decode(bytes);
          AtomicFile target = cache(context);
          FileOutputStream output = target.startWrite();
          try {
            output.write(bytes);
            target.finishWrite(output);
          } catch (IOException | RuntimeException e) {
            target.failWrite(output);
            throw e;
          }
          // Stored only after the file commit, so the ETag describes the saved bytes; a missing
          // header clears it.
          prefs.edit().putString("etag",
              connection.getHeaderField("ETag") == null ? "" : connection.getHeaderField("ETag")).apply();
          return next;
        } finally {
          connection.disconnect();
        }
      }
      throw new IOException("曲库重定向过多");
    }
  }

  private static AtomicFile cache(Context context) {
    // The file name carries the endpoint string's hash in hex, so a different ENDPOINT reads and
    // writes a separate file.
    String suffix = Integer.toHexString(ENDPOINT.hashCode());
    return new AtomicFile(new File(context.getFilesDir(), "cloud-catalog-" + suffix + ".json"));
  }

  private static byte[] read(InputStream input) throws IOException {
    try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[16384];
      int read;
      while ((read = input.read(buffer)) != -1) {
        // Throws as soon as the total would pass MAX_BYTES, so a body of exactly 4 MiB is accepted
        // and one byte more is not.
        if (output.size() + read > MAX_BYTES) throw new IOException("曲库文件过大");
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  private static boolean secure(URL url) {
    return "https".equalsIgnoreCase(url.getProtocol())
        && !url.getHost().isEmpty()
        && url.getUserInfo() == null;
  }

  private static Snapshot decode(byte[] bytes) throws IOException, JSONException {
    JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    String revision = root.getString("revision").trim();
    // Only schemaVersion 1 is accepted, and the trimmed revision must be 1 to 120 characters long.
    if (root.getInt("schemaVersion") != 1 || revision.isEmpty() || revision.length() > 120) {
      throw new IOException("不支持的曲库格式");
    }
    JSONArray items = root.getJSONArray("tracks");
    if (items.length() > MAX_TRACKS) throw new IOException("曲库曲目过多");
    List<Track> tracks = new ArrayList<>(items.length());
    Set<String> ids = new HashSet<>();
    for (int index = 0; index < items.length(); index++) {
      JSONObject item = items.getJSONObject(index);
      String id = item.getString("id").trim();
      String title = item.getString("title").trim();
      String artist = item.getString("artist").trim();
      String category = item.getString("category").trim();
      String sourceUrl = item.getString("sourceUrl");
      // The hash is optional: when absent it is an empty string, otherwise after lowercasing it
      // must be exactly 64 hex digits.
      String sha256 = item.optString("audioSha256").toLowerCase(Locale.ROOT);
      long durationMs = item.getLong("durationMs");
      // One bad or duplicate track rejects the whole catalog; ids are compared after trimming, and
      // a malformed sourceUrl throws from the URL constructor.
      if (id.isEmpty()
          || title.isEmpty()
          || artist.isEmpty()
          || category.isEmpty()
          || !ids.add(id)
          || !secure(new URL(sourceUrl))
          || durationMs < 0
          || (!sha256.isEmpty() && !sha256.matches("[0-9a-f]{64}"))) {
        throw new IOException("无效或重复的曲目 " + id);
      }
      // Missing optional fields default to an empty description, language "und", year 0 and no
      // aliases; the other fields are required and throw JSONException if absent.
      tracks.add(new Track(id, title, artist, category, item.optString("description"),
          sourceUrl, item.getString("sourcePage"), item.getString("licenseLabel"),
          item.getString("licenseUrl"), item.getString("credit"), sha256,
          item.optString("language", "und"), durationMs, item.getBoolean("ringtoneAllowed"),
          item.getBoolean("chinese"), item.optInt("year", 0),
          strings(item.optJSONArray("searchAliases"))));
    }
    return new Snapshot(revision, tracks);
  }

  /** Returns whether every query word appears in the track's normalized metadata. */
  public static boolean matches(Track track, String query) {
    // Query and haystack both pass through text(), so case and compatibility forms such as
    // full-width letters compare equal; a blank query matches every track.
    String needle = text(query);
    if (needle.isEmpty()) return true;
    StringBuilder haystack = new StringBuilder(track.title).append(' ')
        .append(track.artist).append(' ').append(track.category)
        .append(' ').append(track.description);
    for (String alias : track.searchAliases) haystack.append(' ').append(alias);
    // Year 0 means no year and is left out of the searchable text.
    if (track.year > 0) haystack.append(' ').append(track.year);
    String text = text(haystack.toString());
    // Each whitespace-separated word must appear as a substring, in any order; for example "rain
    // 2019" matches a track titled Rainfall with year 2019.
    for (String word : needle.split("\\s+")) {
      if (!text.contains(word)) return false;
    }
    return true;
  }

  private static List<String> strings(JSONArray array) throws JSONException {
    List<String> values = new ArrayList<>();
    // A missing aliases array yields an empty list rather than null.
    if (array == null) return values;
    for (int index = 0; index < array.length(); index++) values.add(array.getString(index));
    return values;
  }

  private static String text(String value) {
    return Normalizer.normalize(value, Normalizer.Form.NFKC).trim()
        .toLowerCase(Locale.ROOT);
  }
}
