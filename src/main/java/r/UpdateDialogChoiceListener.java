/*
 * Handles the two buttons of installApk's permission dialog. Choice 0 sets unknownSourcesRequested
 * and opens this package's unknown-sources settings screen. Any other choice clears apkFile, which
 * abandons the pending install. The which argument is ignored, and choice alone selects the
 * branch.
 */
package r;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.rift.android.MainActivity;

public final class UpdateDialogChoiceListener implements DialogInterface.OnClickListener {
  public final int choice;
  public final AppUpdater updater;

  public UpdateDialogChoiceListener(AppUpdater updater, int choice) {
    this.choice = choice;
    this.updater = updater;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch (choice) {
      case 0:
        updater.unknownSourcesRequested = true;
        MainActivity activity = updater.activity;
        activity.startActivity(
            new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
        return;

      default:
        updater.apkFile = null;
        return;
    }
  }
}
