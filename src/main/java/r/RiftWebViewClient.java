/*
 * Keeps navigation to URLs accepted by isRiftUri inside the WebView and sends main-frame https,
 * http, mailto and tel links to external apps. It also shows loading for accepted pages, writes
 * cookies to storage after each load, and switches to the offline state on main-frame network
 * errors or HTTP status 400 and above.
 */
package r;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.rift.android.MainActivity;

public final class RiftWebViewClient extends WebViewClient {
  public final MainActivity activity;

  public RiftWebViewClient(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    Uri url = request.getUrl();
    if (activity.isRiftUri(url)) {
      // Returning false lets the WebView load the URL itself.
      return false;
    }

    String scheme = url.getScheme();
    if (request.isForMainFrame()
        && ("https".equals(scheme)
        || "http".equals(scheme)
        || "mailto".equals(scheme)
        || "tel".equals(scheme))) {
      try {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
      } catch (Exception ignored) {
      }
    }
    // All other URLs return true, so subframe navigations and other schemes are blocked without
    // leaving the app. A missing external handler is ignored.
    return true;
  }

  @Override
  public final void onPageStarted(WebView view, String url, Bitmap favicon) {
    if (activity.isRiftUri(Uri.parse(url))) {
      activity.showLoading();
    }
  }

  @Override
  public final void onPageFinished(WebView view, String url) {
    // Writes the in-memory cookies to persistent storage after every finished page.
    CookieManager.getInstance().flush();
  }

  @Override
  public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    if (request.isForMainFrame()) {
      MainActivity.showOfflineState(activity);
    }
  }

  @Override
  public final void onReceivedHttpError(WebView view, WebResourceRequest request,
      WebResourceResponse errorResponse) {
    if (request.isForMainFrame() && errorResponse.getStatusCode() >= 400) {
      MainActivity.showOfflineState(activity);
    }
  }
}
