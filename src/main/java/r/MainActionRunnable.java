/*
 * Runs one activity action on the UI thread, chosen by kind: 0 calls the application's
 * registerForPush and then notifies the page, 1 starts a manual update check, 2 checks the
 * notification permission, 3 shows the offline state, and 4 or any other value hides the offline
 * panel.
 */
package r;

import android.view.View;

import app.rift.android.Application;
import app.rift.android.MainActivity;

public final class MainActionRunnable implements Runnable {
  public final JavascriptBridge bridge;
  public final int kind;

  public MainActionRunnable(JavascriptBridge bridge, int kind) {
    this.kind = kind;
    this.bridge = bridge;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        ((Application) bridge.activity.getApplication()).registerForPush();
        bridge.activity.dispatchNativePushEvent();
        break;

      case 1:
        bridge.activity.updateChecker.checkForUpdates(true);
        break;

      case 2:
        MainActivity.checkNotificationPermission(bridge.activity);
        break;

      case 3:
        MainActivity.showOfflineState(bridge.activity);
        break;

      case 4:
      default:
        bridge.activity.offlinePanel.setVisibility(View.GONE);
        break;
    }
  }
}
