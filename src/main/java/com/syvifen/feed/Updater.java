/*
 * Self-update flow driven by a JSON manifest: check fetches it in the background, compares its
 * versionCode with BuildInfo.CODE and, unless throttled or snoozed, shows a prompt. If the app may
 * not yet install packages, the chosen update is parked in pendingInstall and onResume continues
 * it after the user returns from Settings. download streams the APK to the cache directory with a
 * progress dialog, checks size and SHA-256, then install copies it into a PackageInstaller session
 * whose result goes to UpdateReceiver. State shared across calls is the busy flag, pendingInstall
 * and the preference keys updCheckedAt and updSnooze:<versionCode>.
 */
package com.syvifen.feed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Manifest-based self-update:
 *  · automatic check at most every 6 h
 *  · prompt only when a newer versionCode exists
 *  · download with integer percent → size and sha256 check → install through PackageInstaller
 *  · versionCode < latest.minVersionCode ⇒ forced (non-cancelable dialog)
 *  · "稍后" snoozes that version for 24 h
 */
final class Updater {
  static final String MANIFEST = Api.at("https://updates.example/app/latest.json");
  private static final long AUTO_EVERY_MS = 6L * 60 * 60 * 1000, SNOOZE_MS = 24L * 60 * 60 * 1000;
  private final Activity activity;
  private final SharedPreferences prefs;
  /**
   * Set while a manifest request is in flight so a second check is ignored instead of opening a
   * duplicate prompt.
   */
  private boolean busy;
  /**
   * The manifest entry waiting for the install permission; null when nothing is pending.
   */
  private JSONObject pendingInstall;

  Updater(Activity activity, SharedPreferences prefs) {
    this.activity = activity;
    this.prefs = prefs;
  }

  /** Throttled background check — safe to call on every launch. */
  void checkOnLaunch() {
    // updCheckedAt is written only after a successful fetch, so a failed check is retried on the
    // next launch rather than waiting six hours.
    if (System.currentTimeMillis() - prefs.getLong("updCheckedAt", 0) < AUTO_EVERY_MS) return;
    check(false);
  }

  void checkManual() { check(true); }

  /** After the user comes back from system Settings with the unknown-sources switch flipped. */
  void onResume() {
    if (pendingInstall == null) return;
    // If the user came back without granting permission, the update stays pending for the next
    // resume.
    if (!canInstall()) return;
    JSONObject update = pendingInstall;
    // Cleared before downloading so a later resume cannot start a second download.
    pendingInstall = null;
    download(update);
  }

  private void check(boolean manual) {
    if (busy) return;
    busy = true;
    // The second lambda fetches and parses the manifest; the first receives the parsed JSON, or
    // null when that failed.
    Api.async((json, error) -> {
      busy = false;
      if (json == null) {
        if (manual) toast(Ui.L("检查更新失败，请稍后再试", "Couldn't check for updates"));
        return;
      }
      prefs.edit().putLong("updCheckedAt", System.currentTimeMillis()).apply();
      int latest = json.optInt("versionCode");
      if (latest <= BuildInfo.CODE) {
        if (manual) toast(Ui.L("已是最新版本 " + BuildInfo.VERSION, "You're on the latest version " + BuildInfo.VERSION));
        return;
      }
      // Forced when the installed code is below minVersionCode; for example code 12 with
      // minVersionCode 13 and versionCode 14 forces the update.
      boolean forced = BuildInfo.CODE < json.optInt("minVersionCode");
      // Snooze is checked per version, so a newer release is prompted even while an older one is
      // snoozed; manual and forced checks ignore it.
      if (!manual && !forced && prefs.getLong("updSnooze:" + latest, 0) > System.currentTimeMillis()) return;
      prompt(json, forced);
    }, () -> {
      byte[] body = Api.get(MANIFEST + "?t=" + System.currentTimeMillis()); // cache-busting query
      return new JSONObject(new String(body, "UTF-8"));
    });
  }

  private void prompt(JSONObject json, boolean forced) {
    if (activity.isFinishing()) return;
    String version = json.optString("versionName"), notes;
    // Release notes fall back to the other language when the preferred one is missing.
    if (Api.english()) notes = json.optString("notesEn", json.optString("notesZh"));
    else notes = json.optString("notesZh", json.optString("notesEn"));
    // Size is shown in whole KB; for example 2621440 bytes becomes "2560 KB".
    String size = String.format(Locale.US, "%.0f KB", json.optLong("size") / 1024.0);
    String message = Ui.L("当前 " + BuildInfo.VERSION + "  →  新版 " + version + "（" + size + "）", BuildInfo.VERSION + " → " + version + " (" + size + ")")
      + (notes.isEmpty() ? "" : "\n\n" + notes)
      + (forced ? "\n\n" + Ui.L("这个版本需要更新后才能继续使用。", "This update is required to keep playing.") : "");
    AlertDialog.Builder dialog = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
      .setTitle(Ui.L("发现新版本", "Update available"))
      .setMessage(message)
      .setCancelable(!forced)
      .setPositiveButton(Ui.L("立即更新", "Update now"), (d, w) -> startUpdate(json));
    // A forced update gets neither a Later button nor a cancelable dialog, so it can only be
    // accepted or left open.
    if (!forced) {
      dialog.setNegativeButton(Ui.L("稍后", "Later"), (d, w) ->
        prefs.edit().putLong("updSnooze:" + json.optInt("versionCode"), System.currentTimeMillis() + SNOOZE_MS).apply());
    }
    dialog.show();
  }

  private boolean canInstall() {
    // Before API 26 there is no per-app install permission to ask for, so installing is treated as
    // allowed.
    return Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls();
  }

  /** Downloads start only once installing unknown apps is allowed; otherwise asks for that first. */
  private void startUpdate(JSONObject json) {
    if (canInstall()) { download(json); return; }
    // Remembered here so onResume can continue once the user returns from the Settings screen.
    pendingInstall = json;
    new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
      .setTitle(Ui.L("需要一次授权", "One-time permission"))
      .setMessage(Ui.L("安卓要求先允许 Syvifen「安装未知应用」，才能安装新版本：\n\n1. 点「去设置」\n2. 如果打开的是应用列表，往下找到「Syvifen」点进去\n3. 打开「允许来自此来源的应用」（小米会再弹风险提示，勾选后点确定）\n4. 返回这里，更新会自动继续", "Android needs you to allow Syvifen to install apps:\n\n1. Tap Settings\n2. If you see a list of apps, find Syvifen\n3. Turn on \"Allow from this source\" (confirm any warning)\n4. Come back here — the update continues automatically"))
      .setPositiveButton(Ui.L("去设置", "Settings"), (d, w) -> {
        try {
          activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
        } catch (Exception ignored) {
          // Without a settings screen nothing will resume, so the pending update is dropped.
          pendingInstall = null;
          toast(Ui.L("打不开设置页，请在系统设置里手动允许", "Couldn't open settings"));
        }
      })
      .setNegativeButton(Ui.L("取消", "Cancel"), (d, w) -> pendingInstall = null)
      .show();
  }

  private void download(JSONObject json) {
    LinearLayout view = new LinearLayout(activity);
    view.setOrientation(LinearLayout.VERTICAL);
    int pad = Ui.dp(activity, 24);
    view.setPadding(pad, Ui.dp(activity, 8), pad, 0);
    // Progress is shown as a whole-number percentage out of 100.
    ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    bar.setMax(100);
    view.addView(bar);
    TextView percent = new TextView(activity);
    percent.setGravity(Gravity.END);
    percent.setText("0%");
    view.addView(percent);
    AlertDialog dialog = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
      .setTitle(Ui.L("正在下载 " + json.optString("versionName"), "Downloading " + json.optString("versionName")))
      .setView(view)
      .setCancelable(false)
      .show();
    String url = absolute(json.optString("url"));
    long size = json.optLong("size");
    // Lowercased to match the lowercase hex produced by hex().
    String sha256 = json.optString("sha256").toLowerCase(Locale.ROOT);
    File dir = new File(activity.getCacheDir(), "update");
    // The file name uses the version name, so each version gets its own cache file.
    File apk = new File(dir, "syvifen-" + json.optString("versionName") + ".apk");
    new Thread(() -> {
      String failure = null;
      try {
        dir.mkdirs();
        // With no checksum in the manifest, only an https URL is accepted.
        if (sha256.isEmpty() && !url.startsWith("https://")) throw new Exception(Ui.L("缺少文件校验信息", "Missing checksum"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "SyvifenFeed/" + BuildInfo.VERSION + " (Android)");
        long written = 0;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try {
          int status = connection.getResponseCode();
          if (status != 200) throw new Exception("HTTP " + status);
          // The manifest size is preferred; otherwise Content-Length is used, which is -1 when
          // unknown and keeps the bar at 0.
          long total = size > 0 ? size : connection.getContentLength();
          int lastPercent = -1;
          try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(apk)) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) > 0) {
              output.write(buffer, 0, read);
              digest.update(buffer, 0, read);
              written += read;
              // For example 5000000 of 20000000 bytes gives 25; the UI is posted only when the
              // integer changes, so at most about a hundred updates reach the main thread.
              int current = total > 0 ? (int) (written * 100 / total) : 0;
              if (current != lastPercent) {
                lastPercent = current;
                // Clamped because a body larger than the expected total would push the percentage
                // past 100.
                int shown = Math.min(100, current);
                activity.runOnUiThread(() -> { bar.setProgress(shown); percent.setText(shown + "%"); });
              }
            }
          }
        } finally {
          connection.disconnect();
        }
        // A size check applies only when the manifest gives one; the hash is computed over exactly
        // the bytes written.
        if (size > 0 && written != size) throw new Exception(Ui.L("文件大小不对", "Size mismatch"));
        String actual = hex(digest.digest());
        if (!sha256.isEmpty() && !sha256.equals(actual)) throw new Exception(Ui.L("文件校验失败", "Checksum mismatch"));
      } catch (Exception error) {
        failure = error.getMessage() == null ? error.toString() : error.getMessage();
        // The partial or rejected file is removed so it can never reach install.
        apk.delete();
      }
      String result = failure;
      activity.runOnUiThread(() -> {
        dialog.dismiss();
        if (result != null) {
          new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(Ui.L("下载没有完成", "Download failed"))
            .setMessage(result)
            .setPositiveButton(Ui.L("重试", "Retry"), (d, w) -> download(json))
            .setNegativeButton(Ui.L("取消", "Cancel"), null)
            .show();
          return;
        }
        install(apk);
      });
    }, "updater").start();
  }

  /**
   * Streams the verified APK into a PackageInstaller session and commits it; the result arrives at
   * UpdateReceiver.
   */
  private void install(File apk) {
    try {
      PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
      // The session is tied to this app's own package, so it can only update this app.
      PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      params.setAppPackageName(activity.getPackageName());
      params.setSize(apk.length());
      int sessionId = installer.createSession(params);
      try (PackageInstaller.Session session = installer.openSession(sessionId)) {
        try (
          InputStream input = new FileInputStream(apk);
          OutputStream output = session.openWrite("base.apk", 0, apk.length())
        ) {
          byte[] buffer = new byte[65536];
          int read;
          while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
          // fsync makes sure the bytes are on disk before the session is committed.
          session.fsync(output);
        }
        Intent result = new Intent(activity, UpdateReceiver.class).setAction(UpdateReceiver.ACTION);
        // The request code is the session id so each session gets its own PendingIntent; on API 31
        // and later it must be mutable so the installer can add its status extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        PendingIntent status = PendingIntent.getBroadcast(activity, sessionId, result, flags);
        session.commit(status.getIntentSender());
      } catch (Exception error) {
        // The session is abandoned so a half-written session is not left behind, then the error
        // goes to the outer catch for the toast.
        installer.abandonSession(sessionId);
        throw error;
      }
    } catch (Exception error) {
      toast(Ui.L("安装没能开始：", "Couldn't start install: ") + error.getMessage());
    }
  }

  /**
   * Absolute URLs pass through; relative paths are joined to the update host with exactly one
   * slash, so "app/x.apk" and "/app/x.apk" give the same result.
   */
  private static String absolute(String raw) {
    if (raw.startsWith("http://") || raw.startsWith("https://")) return raw;
    return Api.at("https://updates.example") + (raw.startsWith("/") ? "" : "/") + raw;
  }

  private static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    // Each byte becomes two lowercase hex digits, giving 64 characters for a SHA-256 digest.
    for (byte value : bytes) out.append(String.format("%02x", value));
    return out.toString();
  }

  private void toast(String text) { Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }
}
