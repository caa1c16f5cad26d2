/*
 * Sends the system back action to the web page by calling its optional riftNativeBack function,
 * but only once the activity's pageReady flag is set.
 */
package r;

import android.window.OnBackInvokedCallback;

import app.rift.android.MainActivity;

public final class BackInvokedCallback implements OnBackInvokedCallback {
  public final MainActivity activity;

  public BackInvokedCallback(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onBackInvoked() {
    if (activity.pageReady) {
      activity.webView.evaluateJavascript("window.riftNativeBack&&window.riftNativeBack()", null);
    }
  }
}
