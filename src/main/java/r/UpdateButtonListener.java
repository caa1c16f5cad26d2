/*
 * Starts the APK download from the forced-update dialog's button. The updater's downloading flag
 * turns repeat taps into no-ops. A non-cancelable, indeterminate progress dialog is shown, and an
 * ApkDownloadTask built with the updater, manifest and progress dialog runs on a new thread.
 */
package r;

import android.app.ProgressDialog;
import android.view.View;

import app.update.ApkDownloadTask;

import org.json.JSONObject;

public final class UpdateButtonListener implements View.OnClickListener {
  public final AppUpdater updater;
  public final JSONObject manifest;

  public UpdateButtonListener(AppUpdater updater, JSONObject manifest) {
    this.updater = updater;
    this.manifest = manifest;
  }

  @Override
  public final void onClick(View view) {
    if (updater.downloading) {
      return;
    }
    updater.downloading = true;

    ProgressDialog progress = new ProgressDialog(updater.activity);
    progress.setTitle("Aggiornamento di Rift");
    progress.setMessage("Download e verifica…");
    progress.setIndeterminate(true);
    progress.setCancelable(false);
    progress.show();

    new Thread(
            new ApkDownloadTask(updater, manifest, progress, 1))
        .start();
  }
}
