/*
 * Turns WebView download requests into DownloadManager jobs and saves the files in the
 * app-specific Downloads directory, with a toast for each outcome. URLs that the activity's
 * isRiftUri rejects are ignored.
 */
package r;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import app.rift.android.MainActivity;

public final class DownloadStartListener implements DownloadListener {
  public final MainActivity activity;

  public DownloadStartListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onDownloadStart(String url, String userAgent, String contentDisposition,
      String mimetype, long contentLength) {
    Uri uri = Uri.parse(url);
    // Rejected download URLs are dropped silently, with no toast.
    if (!activity.isRiftUri(uri)) {
      return;
    }

    try {
      DownloadManager.Request request = new DownloadManager.Request(uri);
      // The WebView's cookies for the URL are copied onto the request so the download carries the
      // same session. A null result adds no header.
      String cookies = CookieManager.getInstance().getCookie(url);
      if (cookies != null) {
        request.addRequestHeader("Cookie", cookies);
      }
      // URLUtil builds the name from the Content-Disposition header, the URL and the MIME type.
      // The same name is used as the title and as the file name.
      String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
      request.setTitle(fileName)
          .setMimeType(mimetype)
          .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
          .setDestinationInExternalFilesDir(
              activity, Environment.DIRECTORY_DOWNLOADS, fileName);

      ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
      Toast.makeText(activity, "Download avviato", Toast.LENGTH_SHORT).show();
    } catch (Exception exception) {
      Toast.makeText(activity, "Download non riuscito", Toast.LENGTH_SHORT).show();
    }
  }
}
