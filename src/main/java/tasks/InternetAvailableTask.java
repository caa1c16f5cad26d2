package tasks;

import app.rift.android.MainActivity;

import r.NetworkStateCallback;

/**
 * Runs on the main thread, chosen by kind; kind 2 reloads the page when a validated network
 * appears while the app shows the offline panel.
 */
public final class InternetAvailableTask implements Runnable {
  public final int kind;
  public final Object target;

  public InternetAvailableTask(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void run() {
    // Every kind runs this branch. Kind 2 is simply the one named.
    switch (kind) {
      case 2:
      default:
        MainActivity activity = ((NetworkStateCallback) target).activity;
        // Reloads only while offline, so a network change leaves a loaded page alone.
        if (activity.offline) {
          activity.webView.reload();
        }
        break;
    }
  }
}
