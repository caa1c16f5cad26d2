/*
 * Exposes methods to page JavaScript through @JavascriptInterface. These methods are called on a
 * WebView background thread, so every action moves to the UI thread, through a MainActionRunnable
 * of kind 0 to 3 or an UpdateRunnable in mode 2. Only pushStatus answers directly, with a JSON
 * string.
 */
package r;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import app.rift.android.Application;
import app.rift.android.MainActivity;

import compat.ChannelHelper;

import org.json.JSONObject;

public final class JavascriptBridge {
  public final MainActivity activity;

  public JavascriptBridge(MainActivity activity) {
    this.activity = activity;
  }

  @JavascriptInterface
  public void checkForUpdates() {
    // Kind 1 runs a manual update check, which skips the six-hour limit.
    activity.runOnUiThread(new MainActionRunnable(this, 1));
  }

  @JavascriptInterface
  public String pushStatus() {
    try {
      NotificationManager notificationManager =
          (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
      // On API 33 and later, POST_NOTIFICATIONS must also be granted. Before that, only the
      // app-level notification setting counts.
      boolean notificationsEnabled =
          notificationManager.areNotificationsEnabled()
              && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
              || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
              == PackageManager.PERMISSION_GRANTED);

      // A blocked notification channel counts as not permitted.
      boolean permitted =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
              && ChannelHelper.channelFor(notificationManager) != null
              && ChannelHelper.channelFor(notificationManager).getImportance() == NotificationManager.IMPORTANCE_NONE
              ? false
              : notificationsEnabled;

      // Sample result: {"configured":true,"permitted":false,"token":"","error":"","version":...}.
      // token and error are empty strings if nothing was ever stored under those keys.
      JSONObject status = new JSONObject();
      status.put("configured", Application.firebaseReady);
      status.put("permitted", permitted);
      status.put("token", activity.getSharedPreferences("rift-push", Context.MODE_PRIVATE).getString("token", ""));
      status.put("error", activity.getSharedPreferences("rift-push", Context.MODE_PRIVATE).getString("error", ""));
      status.put("version", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
      return status.toString();
    } catch (Exception exception) {
      // Any exception yields an empty JSON object, so the page always gets text it can parse.
      return "{}";
    }
  }

  @JavascriptInterface
  public void ready(boolean online) {
    // The boolean travels in UpdateRunnable's manual field, which mode 2 reads as the online flag.
    activity.runOnUiThread(new UpdateRunnable(this, online, 2));
  }

  @JavascriptInterface
  public void requestNotificationPermission() {
    activity.runOnUiThread(new MainActionRunnable(this, 2));
  }

  @JavascriptInterface
  public void retryPush() {
    activity.runOnUiThread(new MainActionRunnable(this, 0));
  }

  @JavascriptInterface
  public void loadFailed() {
    activity.runOnUiThread(new MainActionRunnable(this, 3));
  }
}
