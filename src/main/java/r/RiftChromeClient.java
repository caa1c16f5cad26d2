/*
 * Handles WebView file choosing and web permission prompts. A file chooser opens the system
 * content picker, and the WebView's callback is stored in the activity until a result arrives.
 * Permission requests from origins that isRiftUri rejects are denied at once. The rest go to a
 * PermissionGrantTask on the UI thread.
 */
package r;

import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.rift.android.MainActivity;

import tasks.PermissionGrantTask;

public final class RiftChromeClient extends WebChromeClient {
  public final MainActivity activity;

  public RiftChromeClient(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
      FileChooserParams fileChooserParams) {
    // A callback still held from an earlier chooser is answered with null first, because WebView
    // will not open another chooser while one stays unanswered.
    if (activity.filePathCallback != null) {
      activity.filePathCallback.onReceiveValue(null);
    }
    activity.filePathCallback = filePathCallback;

    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");

    // Multiple selection is allowed only when the page's input asked for it.
    boolean allowMultiple =
        fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);

    try {
      // The request code must match the activity's result handling that delivers the chosen files.
      activity.startActivityForResult(
          Intent.createChooser(intent, "Allega a Rift"), MainActivity.REQUEST_FILE_CHOOSER);
    } catch (Exception exception) {
      // If no picker can be launched, the callback gets null and is cleared, so the page can try
      // again.
      filePathCallback.onReceiveValue(null);
      activity.filePathCallback = null;
    }
    // Returning true tells WebView that this code will invoke the callback.
    return true;
  }

  @Override
  public final void onPermissionRequest(PermissionRequest request) {
    Uri origin = request.getOrigin();
    if (!activity.isRiftUri(origin)) {
      request.deny();
      return;
    }

    activity.runOnUiThread(
        new PermissionGrantTask(5, this, request));
  }

  @Override
  public final void onPermissionRequestCanceled(PermissionRequest request) {
    // The stored request is cleared only if it is the one being canceled, so a newer pending
    // request survives.
    if (activity.pendingPermissionRequest == request) {
      activity.pendingPermissionRequest = null;
    }
  }
}
