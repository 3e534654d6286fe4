/*
 * Receives the result broadcast from a package-install session: it starts the system confirmation
 * screen when the installer asks for user action, stays silent on success or abort, and otherwise
 * shows a toast describing the failure. The language for that toast comes from the "lang" value in
 * the "feed" preferences, or from the device locale when none is stored.
 */
package com.syvifen.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

import java.util.Locale;

/**
 * Receives the PackageInstaller session result for updates.
 */
public final class UpdateReceiver extends BroadcastReceiver {
  /**
   * Action set on the result intent that Updater.install wraps in a PendingIntent.
   */
  static final String ACTION = "com.syvifen.feed.UPDATE_RESULT";

  /**
   * Starts Android's confirmation UI when required and reports only terminal non-success states.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    // A missing status is treated as a generic failure, so it ends in the error toast.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (confirmation == null) return;
      // Starting an activity from a receiver's context needs a new task.
      confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try { context.startActivity(confirmation); } catch (Exception ignored) {}
      return;
    }
    if (status == PackageInstaller.STATUS_SUCCESS) {
      return;
    }
    // An aborted session is not reported, so no error toast appears for it.
    if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
      return;
    }
    String detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
    String language = context.getSharedPreferences("feed", Context.MODE_PRIVATE).getString("lang", "");
    boolean chinese = language.isEmpty()
      ? Locale.getDefault().getLanguage().startsWith("zh")
      : "zh".equals(language);
    // When the installer gave no message, the numeric status code is shown instead.
    Toast.makeText(context, (chinese ? "更新没有安装成功：" : "Update failed: ") + (detail == null ? status : detail), Toast.LENGTH_LONG).show();
  }
}
