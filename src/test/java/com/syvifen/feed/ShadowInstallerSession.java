package com.syvifen.feed;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Stands in for Android's package installer at commit: as on a device for an app without install
 * privilege, the session answers with STATUS_PENDING_USER_ACTION and the installer's confirmation.
 */
@Implements(PackageInstaller.Session.class)
public class ShadowInstallerSession extends ShadowPackageInstaller.ShadowSession {
  @Implementation
  @Override
  protected void commit(IntentSender statusReceiver) {
    Intent result = new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
    try {
      statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
    } catch (IntentSender.SendIntentException e) {
      throw new IllegalStateException(e);
    }
  }
}
