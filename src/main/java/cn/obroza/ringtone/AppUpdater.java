/*
 * Asks the cloud host, beside the catalog's folder, for the latest build of the app. When its
 * versionCode is newer than the installed one, the file is downloaded into cache/update.apk, the
 * one file DownloadProvider shares, and the system installer is started with that URI, its type
 * and a read grant; otherwise the user is told the app is up to date. The work runs on a
 * background thread, and its result reaches the screen only while that screen is still alive.
 */
package cn.obroza.ringtone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Checks for, downloads and hands a newer app build to the system installer. */
final class AppUpdater {
  private static final String ENDPOINT =
      "https://catalog.example/"
          + "cloud-catalog/update/latest.json";
  /** Cap on the metadata (64 KiB) and on the downloaded file (64 MiB), in bytes. */
  private static final int MAX_INFO_BYTES = 64 * 1024;
  private static final int MAX_FILE_BYTES = 64 * 1024 * 1024;
  private static final String TAG = "RingtoneUpdate";
  private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

  private AppUpdater() {}

  static void check(Activity activity) {
    Context context = activity.getApplicationContext();
    WeakReference<Activity> screen = new WeakReference<>(activity);
    Handler main = new Handler(Looper.getMainLooper());
    WORKER.execute(() -> {
      Intent install = null;
      String message;
      try {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        URL url = new URL(ENDPOINT);
        fetch(url, info, MAX_INFO_BYTES);
        JSONObject latest = new JSONObject(new String(info.toByteArray(), StandardCharsets.UTF_8));
        PackageInfo installed =
            context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        if (latest.getLong("versionCode") <= installed.getLongVersionCode()) {
          message = "已是最新版本 " + installed.versionName;
        } else {
          // The file is written beside its final name and renamed only once complete, so the
          // provider never serves a partial download.
          AtomicFile target = new AtomicFile(new File(context.getCacheDir(), "update.apk"));
          FileOutputStream output = target.startWrite();
          try {
            fetch(new URL(url, latest.getString("url")), output, MAX_FILE_BYTES);
            target.finishWrite(output);
          } catch (IOException | RuntimeException e) {
            target.failWrite(output);
            throw e;
          }
          install = new Intent(Intent.ACTION_VIEW)
              .setDataAndType(Uri.parse("content://" + context.getPackageName()
                  + ".updates/update.apk"), DownloadProvider.APK_TYPE)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          message = "正在打开安装程序：" + latest.optString("versionName");
        }
      } catch (Exception e) {
        Log.w(TAG, "Update check failed", e);
        message = "检查更新失败：" + (e instanceof IOException && e.getMessage() != null
            && !e.getMessage().isBlank() ? e.getMessage() : "云端暂时无法连接");
      }
      Intent intent = install;
      String text = message;
      main.post(() -> {
        Activity active = screen.get();
        if (active == null || active.isFinishing() || active.isDestroyed()) return;
        if (intent != null) {
          try {
            active.startActivity(intent);
            return;
          } catch (RuntimeException e) {
            Log.w(TAG, "No installer", e);
          }
        }
        new AlertDialog.Builder(active).setTitle("检查应用更新")
            .setMessage(intent == null ? text : "无法打开安装程序")
            .setPositiveButton("关闭", null).show();
      });
    });
  }

  /** Copies one HTTPS body into output, following up to four redirects as Catalog does. */
  private static void fetch(URL url, OutputStream output, int maxBytes) throws IOException {
    for (int hop = 0; hop <= 4; hop++) {
      if (!"https".equalsIgnoreCase(url.getProtocol()) || url.getHost().isEmpty()
          || url.getUserInfo() != null) {
        throw new IOException("更新地址要求 HTTPS");
      }
      HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
      try {
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(10000);
        int status = connection.getResponseCode();
        if (status >= 300 && status < 400 && connection.getHeaderField("Location") != null) {
          url = new URL(url, connection.getHeaderField("Location"));
          continue;
        }
        if (status != HttpsURLConnection.HTTP_OK) throw new IOException("更新返回 HTTP " + status);
        if (connection.getContentLengthLong() > maxBytes) throw new IOException("更新文件过大");
        try (InputStream input = connection.getInputStream()) {
          byte[] buffer = new byte[16384];
          long total = 0;
          int read;
          while ((read = input.read(buffer)) != -1) {
            total += read;
            if (total > maxBytes) throw new IOException("更新文件过大");
            output.write(buffer, 0, read);
          }
        }
        return;
      } finally {
        connection.disconnect();
      }
    }
    throw new IOException("更新重定向过多");
  }
}
