/*
 * Does one of three jobs, chosen by mode, with target as an AppUpdater or a JavascriptBridge. Mode
 * 0 runs on the worker thread started by checkForUpdates. It downloads the JSON manifest, checks
 * its package name, compares its versionCode with the installed build, and posts an
 * UpdateDialogRunnable. On any failure it posts mode 1, which ends the check, runs any
 * pendingAction and warns on manual checks. Mode 2 comes from the bridge's ready call: it marks
 * the page ready and starts the post-load work, reading the manual field as the online flag.
 */
package r;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Toast;

import app.rift.android.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public final class UpdateRunnable implements Runnable {
  public final boolean manual;
  public final Object target;
  public final int mode;

  public UpdateRunnable(Object target, boolean manual, int mode) {
    this.mode = mode;
    this.target = target;
    this.manual = manual;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
        AppUpdater updater = (AppUpdater) target;
        Handler handler = updater.mainHandler;
        Context activity = updater.activity;
        try {
          HttpURLConnection connection = updater.openServerConnection("/downloads/Rift.json");
          JSONObject manifest;
          try {
            // Any status other than 200, including unfollowed redirects, becomes an IOException
            // and takes the failure path.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
              throw new IOException();
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
              byte[] buffer = new byte[2048];
              for (int read; (read = input.read(buffer)) != -1; ) {
                // The manifest is capped at 32 KiB.
                if (output.size() + read > 32768) {
                  throw new IOException();
                }
                output.write(buffer, 0, read);
              }
            }
            // Malformed JSON throws here and is handled by the catch below.
            manifest = new JSONObject(output.toString("UTF-8"));
          } finally {
            // Disconnecting in finally releases the connection even when the status test, the read
            // or the size limit throws.
            connection.disconnect();
          }
          // A manifest for another package, or one with no package field, is rejected.
          if (!activity.getPackageName().equals(manifest.getString("package"))) {
            throw new SecurityException();
          }
          // For example, installed 41 and manifest 42 means an update is available. An equal or
          // lower value means none.
          boolean updateAvailable =
              manifest.getLong("versionCode")
                  > AppUpdater.getVersionCode(
                  activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
          handler.post(
              new UpdateDialogRunnable(updater, updateAvailable, manifest, manual));
        } catch (Exception exception) {
          // Every failure (network, size, parse, missing field or package mismatch) is reported on
          // the main thread as mode 1.
          handler.post(
              new UpdateRunnable(updater, manual, 1));
        }
        return;
      }

      case 1:
        AppUpdater updater = (AppUpdater) target;
        // Clearing the flag lets later checks run. The pending action still runs, so a failed
        // check does not leave it stuck.
        updater.checking = false;
        MainActionRunnable pendingAction = updater.pendingAction;
        if (pendingAction != null) {
          updater.pendingAction = null;
          pendingAction.run();
        }
        if (manual) {
          Toast.makeText(
                  updater.activity, "Impossibile controllare gli aggiornamenti. Riprova.", Toast.LENGTH_LONG)
              .show();
        }
        break;

      case 2:
      default: {
        JavascriptBridge bridge = (JavascriptBridge) target;
        MainActivity activity = bridge.activity;
        // A ready call is ignored unless isRiftUri accepts the WebView's current URL.
        if (!activity.isRiftUri(Uri.parse(activity.webView.getUrl()))) {
          return;
        }

        activity.pageReady = true;
        activity.offline = false;
        boolean online = manual;
        if (online) {
          AppUpdater updateChecker = activity.updateChecker;
          // Kind 4 hides the offline panel once this check ends without requiring an update.
          updateChecker.pendingAction = new MainActionRunnable(bridge, 4);
          // Resetting the time lets this automatic check through the six-hour limit.
          updateChecker.lastCheckTime = 0;
          updateChecker.checkForUpdates(false);
        } else {
          // When the page reports offline, the panel is hidden at once and no check is started.
          activity.offlinePanel.setVisibility(View.GONE);
        }
        CookieManager.getInstance().flush();
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // The notification prompt is shown once, and the flag is saved before asking, so it is not
        // repeated.
        if (online && !prefs.getBoolean("notificationPrompt", false)) {
          prefs.edit().putBoolean("notificationPrompt", true).apply();
          MainActivity.checkNotificationPermission(activity);
        }
        if (online) {
          activity.dispatchNativePushEvent();
          activity.updateChecker.checkForUpdates(false);
        }
        break;
      }
    }
  }
}
