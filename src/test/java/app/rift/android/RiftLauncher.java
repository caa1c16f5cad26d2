package app.rift.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import r.JavascriptBridge;

/**
 * Starts the app: the stand-in server, then MainActivity with Robolectric as its host, then the
 * page's ready(true) call; prints what the app shows. Run it with -Dtest=RiftLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class RiftLauncher {
  @Test
  public void start() throws Exception {
    // launch has already waited for the check on the first resume.
    MainActivity activity = Harness.launch().get();
    ((JavascriptBridge) shadowOf(activity.webView).getJavascriptInterface("RiftNative")).ready(true);
    // ready(true) may start another check, so wait again before reading the views.
    Harness.await(() -> !activity.updateChecker.checking);
    System.out.println("URL: " + shadowOf(activity.webView).getLastLoadedUrl());
    System.out.println("Panel: " + (activity.offlinePanel.getVisibility() == View.VISIBLE
        ? "visible, \"" + activity.panelMessage.getText() + "\"" : "hidden"));
    // Null when no dialog was ever created.
    Dialog dialog = ShadowDialog.getLatestDialog();
    System.out.println("Dialog: " + (dialog != null && dialog.isShowing() ? "showing" : "none"));
    System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
  }
}
