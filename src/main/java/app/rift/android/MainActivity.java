package app.rift.android;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import r.AppUpdater;
import r.BackCallbackRegistrar;
import r.BackInvokedCallback;
import r.DownloadStartListener;
import r.ErrorMessageClickListener;
import r.InsetsPaddingListener;
import r.JavascriptBridge;
import r.NetworkStateCallback;
import r.RiftChromeClient;
import r.RiftWebViewClient;

import tasks.PermissionGrantTask;

/**
 * The app's only screen: the WebView on the Rift server, with a loading and offline panel over it.
 */
public class MainActivity extends Activity {
  // RiftChromeClient's file chooser.
  public static final int REQUEST_FILE_CHOOSER = 42;
  /**
   * The request codes are distinct, so onRequestPermissionsResult can tell the media prompt from
   * the notification prompt.
   */
  public static final int REQUEST_MEDIA = 43;
  public static final int REQUEST_NOTIFICATIONS = 44;

  public WebView webView;
  public View offlinePanel;
  public TextView panelMessage;
  /**
   * Both flags are cleared by showLoading and showOfflineState. Only showOfflineState sets offline
   * to true.
   */
  public boolean pageReady = false;
  public boolean offline = false;
  public AppUpdater updateChecker;
  /**
   * Bound to the main looper, so work posted from background callbacks runs on the UI thread.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Held from the chooser launch until onActivityResult, which answers it and then sets it to
   * null, so the callback receives one value.
   */
  public ValueCallback<Uri[]> filePathCallback;
  /**
   * Parked while the system prompt for camera or microphone is open, then taken in
   * onRequestPermissionsResult.
   */
  public PermissionRequest pendingPermissionRequest;
  public NetworkStateCallback networkCallback;

  public boolean isRiftUri(Uri uri) {
    return uri != null
        && "https".equals(uri.getScheme())
        && getString(R.string.server_host).equals(uri.getAuthority());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FrameLayout root = new FrameLayout(this);
    root.setOnApplyWindowInsetsListener(new InsetsPaddingListener());

    webView = new WebView(this);
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    webView.setWebViewClient(new RiftWebViewClient(this));
    webView.setWebChromeClient(new RiftChromeClient(this));
    webView.setDownloadListener(new DownloadStartListener(this));
    webView.addJavascriptInterface(new JavascriptBridge(this), "RiftNative");
    root.addView(webView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    // Same dark background and icon as the update screen.
    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setGravity(Gravity.CENTER);
    panel.setPadding(40, 60, 40, 60);
    panel.setBackgroundColor(Color.rgb(11, 16, 26));
    ImageView icon = new ImageView(this);
    icon.setImageResource(R.mipmap.ic_launcher_round);
    // Converts 96 dp to pixels. At density 2.0 this gives 192 px for both sides of the icon.
    int size = (int) (96 * getResources().getDisplayMetrics().density);
    panel.addView(icon, new LinearLayout.LayoutParams(size, size));
    panelMessage = new TextView(this);
    panelMessage.setTextColor(Color.WHITE);
    panelMessage.setGravity(Gravity.CENTER);
    panelMessage.setPadding(0, 36, 0, 0);
    panel.addView(panelMessage);
    offlinePanel = panel;
    // Added after the WebView, so the FrameLayout draws the panel on top and hides the page while
    // it is visible.
    root.addView(panel, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);

    updateChecker = new AppUpdater(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // The back dispatcher API exists only from API 33, so older releases skip the registration.
      BackCallbackRegistrar.registerCallback(getOnBackInvokedDispatcher(), new BackInvokedCallback(this));
    }
    networkCallback = new NetworkStateCallback(this);
    // Paired with the unregister call in onDestroy.
    getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkCallback);

    // The panel shows the loading text from the first frame until the page state changes it.
    showLoading();
    webView.loadUrl("https://" + getString(R.string.server_host) + "/");
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Resumes the install after the trip to the unknown-sources setting.
    if (updateChecker.unknownSourcesRequested) {
      updateChecker.unknownSourcesRequested = false;
      updateChecker.installApk();
    }
    // Runs on every resume, including the first one after onCreate. It also runs after the install
    // resumed above.
    updateChecker.checkForUpdates(false);
  }

  @Override
  protected void onDestroy() {
    // Unregistered before super.onDestroy. A callback left registered would keep this activity
    // referenced by the system service.
    getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
    super.onDestroy();
  }

  public void showLoading() {
    pageReady = false;
    offlinePanel.setVisibility(View.VISIBLE);
    panelMessage.setText("Caricamento di Rift…");
    // Drops the offline tap handler, so tapping the loading text does nothing.
    panelMessage.setOnClickListener(null);
    panelMessage.setClickable(false);
  }

  /**
   * Static and given the activity explicitly, so helper classes can call it with the instance they
   * hold.
   */
  public static void showOfflineState(MainActivity activity) {
    activity.offline = true;
    activity.pageReady = false;
    activity.offlinePanel.setVisibility(View.VISIBLE);
    activity.panelMessage.setText(
        "Rift non è raggiungibile. Controlla la connessione o tocca qui per lo stato del servizio.");
    // setOnClickListener also makes the text clickable again after showLoading turned that off.
    activity.panelMessage.setOnClickListener(new ErrorMessageClickListener(activity));
  }

  public void openUrl(String url) {
    // Any failure, such as having no app that can handle the URL, is swallowed.
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (Exception ignored) {
    }
  }

  public void dispatchNativePushEvent() {
    // The && guard makes the script a no-op on pages that define no riftNativePush. No result is
    // wanted, so the callback is null.
    webView.evaluateJavascript("window.riftNativePush&&window.riftNativePush()", null);
  }

  public static void checkNotificationPermission(Activity activity) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, or when it is
    // already granted, nothing is asked.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      activity.requestPermissions(
          new String[] {Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Ignores other request codes, and chooser results that arrive when no callback is pending.
    if (requestCode != REQUEST_FILE_CHOOSER || filePathCallback == null) {
      return;
    }
    Uri[] result = null;
    // A cancel, or a result with no data, leaves result null, which the WebView callback receives
    // as no files chosen.
    if (resultCode == RESULT_OK && data != null) {
      ClipData clipData = data.getClipData();
      // Multiple picks arrive in ClipData and a single pick arrives in getData. Two clip items,
      // for example, give a two-element array.
      if (clipData != null) {
        result = new Uri[clipData.getItemCount()];
        for (int i = 0; i < result.length; i++) {
          result[i] = clipData.getItemAt(i).getUri();
        }
      } else if (data.getData() != null) {
        result = new Uri[] {data.getData()};
      }
    }
    filePathCallback.onReceiveValue(result);
    filePathCallback = null;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == REQUEST_MEDIA) {
      // The request is taken and cleared before it is answered, so a repeated result for the same
      // code finds nothing to grant.
      PermissionRequest request = pendingPermissionRequest;
      pendingPermissionRequest = null;
      if (request != null) {
        // Grants only the resources whose permissions are now held, and denies the request when
        // none are. A partial grant is possible, such as camera without microphone.
        PermissionGrantTask.grantHeld(this, request);
      }
    } else if (requestCode == REQUEST_NOTIFICATIONS) {
      // The page reads pushStatus again.
      dispatchNativePushEvent();
    }
  }
}
