/*
 * Robolectric tests that launch MainActivity through Harness and drive it through the objects it
 * wires in. The shadow WebView exposes the clients, listeners, loaded URLs and evaluated scripts.
 * The shadow activity exposes started intents and permission prompts, and the RiftNative bridge is
 * called the way the page would call it. launch() runs before every test and sets the fields that
 * all tests share. Steps that finish later, such as the update check and network callbacks, are
 * followed by Harness.await with a condition before the assertions run.
 */
package app.rift.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.window.WindowOnBackInvokedDispatcher;

import compat.ChannelHelper;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import r.BackInvokedCallback;
import r.DownloadStartListener;
import r.JavascriptBridge;
import r.RiftChromeClient;
import r.RiftWebViewClient;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * The exact script that dispatchNativePushEvent evaluates. Tests compare the last evaluated
   * JavaScript against it.
   */
  private static final String PUSH_EVENT = "window.riftNativePush&&window.riftNativePush()";
  private MainActivity activity;
  private ShadowWebView web;
  private ShadowActivity screen;
  private JavascriptBridge bridge;

  @Before
  public void launch() throws Exception {
    activity = Harness.launch().get();
    web = shadowOf(activity.webView);
    screen = shadowOf(activity);
    // Looked up under the same name, RiftNative, that MainActivity registers the bridge with.
    bridge = (JavascriptBridge) web.getJavascriptInterface("RiftNative");
  }

  @Test
  public void launchBuildsTheScreenAndLoadsTheServer() {
    // Firebase does not start in this environment, so registerForPush has already written the
    // not-configured error during application startup.
    assertFalse(Application.firebaseReady);
    assertEquals("Notifiche push non configurate",
        activity.getSharedPreferences("rift-push", 0).getString("error", null));
    assertTrue(web.getWebViewClient() instanceof RiftWebViewClient);
    assertTrue(web.getWebChromeClient() instanceof RiftChromeClient);
    assertTrue(web.getDownloadListener() instanceof DownloadStartListener);
    assertNotNull(bridge);
    assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
    assertEquals(View.VISIBLE, activity.offlinePanel.getVisibility());
    assertTrue(shadowOf(activity.getSystemService(ConnectivityManager.class))
        .getNetworkCallbacks().contains(activity.networkCallback));
    // server_host resolves to localhost:8443 here, which is why every own-server URL in these
    // tests uses that authority.
    assertEquals("https://localhost:8443/", web.getLastLoadedUrl());
  }

  /**
   * A minimal request object. Only the URL and the main-frame flag vary between calls, and the
   * other answers are fixed.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test
  public void navigationKeepsOwnLinksAndSendsOthersOut() {
    WebViewClient client = web.getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://localhost:8443/chat", true)));
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("http://localhost:8443/", false)));
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("intent://evil", true)));
    assertNull(screen.getNextStartedActivity());
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("mailto:a@b.it", true)));
    assertEquals("mailto:a@b.it", screen.getNextStartedActivity().getDataString());

    // ready(false) first marks the page ready, so the onPageStarted call below has something to
    // undo: it must clear pageReady and show the panel again.
    bridge.ready(false);
    client.onPageStarted(activity.webView, "https://localhost:8443/x", null);
    assertFalse(activity.pageReady);
    assertEquals(View.VISIBLE, activity.offlinePanel.getVisibility());
    // A failed subresource (not main frame) leaves offline false. A 502 on the main frame switches
    // the offline state on.
    client.onReceivedError(activity.webView, request("https://localhost:8443/a.css", false), null);
    assertFalse(activity.offline);
    client.onReceivedHttpError(activity.webView, request("https://localhost:8443/", true),
        new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null));
    assertTrue(activity.offline);
  }

  @Test
  public void pageReadyHidesThePanel() throws Exception {
    // ready(false) hides the panel at once. ready(true) keeps it visible while the update check
    // runs, and afterwards the panel is gone, notification permission is asked and the push event
    // is sent.
    bridge.ready(false);
    assertEquals(View.GONE, activity.offlinePanel.getVisibility());
    assertTrue(activity.pageReady);

    activity.showLoading();
    bridge.ready(true);
    assertTrue(activity.updateChecker.checking);
    assertEquals(View.VISIBLE, activity.offlinePanel.getVisibility());
    Harness.await(() -> !activity.updateChecker.checking);
    assertEquals(View.GONE, activity.offlinePanel.getVisibility());
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        screen.getLastRequestedPermission().requestedPermissions[0]);
    assertEquals(PUSH_EVENT, web.getLastEvaluatedJavascript());

    // Kept so the second ready(true) can be shown not to prompt again: the same PermissionsRequest
    // object must still be the last one.
    ShadowActivity.PermissionsRequest prompt = screen.getLastRequestedPermission();
    activity.showLoading();
    bridge.ready(true);
    Harness.await(() -> !activity.updateChecker.checking);
    assertSame(prompt, screen.getLastRequestedPermission());

    // After navigating off the server host, ready(false) no longer marks the page ready.
    activity.webView.loadUrl("https://example.com/");
    activity.showLoading();
    bridge.ready(false);
    assertFalse(activity.pageReady);
  }

  @Test
  public void pageDownloadsGoToTheDownloadManager() {
    // The server's session cookie is expected to travel in the download request headers.
    CookieManager.getInstance().setCookie("https://localhost:8443/", "session=abc");
    DownloadStartListener listener = (DownloadStartListener) web.getDownloadListener();
    // A foreign host queues nothing, while the server's URL queues exactly one request and shows
    // the "Download avviato" toast.
    listener.onDownloadStart("https://example.com/a.pdf", "", "", "application/pdf", 10);
    ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
    assertEquals(0, downloads.getRequestCount());
    listener.onDownloadStart("https://localhost:8443/files/a.pdf", "", "", "application/pdf", 10);
    assertEquals(1, downloads.getRequestCount());
    // The shadow's static queueCounter is read as the id of the request just enqueued, to reach
    // that request's headers.
    assertTrue(shadowOf(downloads.getRequest(ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter"))).getRequestHeaders().toString().contains("session=abc"));
    assertEquals("Download avviato", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void attachmentsReachThePage() {
    // picked[0] and picked[1] record what each chooser callback receives.
    Uri[][] picked = new Uri[2][];
    WebChromeClient client = web.getWebChromeClient();
    WebChromeClient.FileChooserParams multiple = new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN_MULTIPLE; }
      public String[] getAcceptTypes() { return new String[0]; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return null; }
    };
    // Two choosers are opened back to back. The first callback has received no URIs, and the later
    // result goes to the second one.
    client.onShowFileChooser(activity.webView, uris -> picked[0] = uris, multiple);
    client.onShowFileChooser(activity.webView, uris -> picked[1] = uris, multiple);
    assertNull(picked[0]);
    // The chooser is started for result with code 42 (REQUEST_FILE_CHOOSER), wrapping an intent
    // that allows multiple selection.
    ShadowActivity.IntentForResult chooser = screen.getNextStartedActivityForResult();
    assertEquals(42, chooser.requestCode);
    assertTrue(((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT))
        .getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    Intent result = new Intent();
    // Two ClipData items come back, so onActivityResult builds a two-element array and clears
    // filePathCallback.
    result.setClipData(new ClipData("files", new String[] {"*/*"}, new ClipData.Item(Uri.parse("content://a/1"))));
    result.getClipData().addItem(new ClipData.Item(Uri.parse("content://a/2")));
    screen.receiveResult(chooser.intent, Activity.RESULT_OK, result);
    assertEquals(2, picked[1].length);
    assertNull(activity.filePathCallback);

    // Maps a null answer to an empty array, so a cancel can be told apart from no answer at all:
    // the expected length is 0.
    ValueCallback<Uri[]> cancelled = uris -> picked[0] = uris == null ? new Uri[0] : uris;
    client.onShowFileChooser(activity.webView, cancelled, multiple);
    screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals(0, picked[0].length);
  }

  /**
   * A minimal permission request that always asks for video and audio capture and records whether
   * it was granted or denied.
   */
  private static final class Request extends PermissionRequest {
    final String origin;
    String[] granted;
    boolean denied;

    Request(String origin) { this.origin = origin; }
    public Uri getOrigin() { return Uri.parse(origin); }
    public String[] getResources() {
      return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
    }
    public void grant(String[] resources) { granted = resources; }
    public void deny() { denied = true; }
  }

  @Test
  public void cameraAndMicrophoneOnlyForTheOwnServer() {
    WebChromeClient client = web.getWebChromeClient();
    // An origin other than the server host is denied outright, without any prompt.
    Request other = new Request("https://example.com");
    client.onPermissionRequest(other);
    assertTrue(other.denied);

    // With neither permission held, the own origin's request is parked and both permissions are
    // asked for. Once only CAMERA is granted, the result grants video capture alone, so granted
    // has length 1.
    Request own = new Request("https://localhost:8443");
    client.onPermissionRequest(own);
    assertEquals(own, activity.pendingPermissionRequest);
    assertEquals(2, screen.getLastRequestedPermission().requestedPermissions.length);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    activity.onRequestPermissionsResult(MainActivity.REQUEST_MEDIA, null, null);
    assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, own.granted[0]);
    assertEquals(1, own.granted.length);
    assertNull(activity.pendingPermissionRequest);

    // Withdrawing a parked request must clear it, so a later permission result cannot grant it.
    Request withdrawn = new Request("https://localhost:8443");
    client.onPermissionRequest(withdrawn);
    client.onPermissionRequestCanceled(withdrawn);
    assertNull(activity.pendingPermissionRequest);

    // With CAMERA and RECORD_AUDIO both held, the request is granted immediately with both
    // resources and no prompt.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    Request held = new Request("https://localhost:8443");
    client.onPermissionRequest(held);
    assertEquals(2, held.granted.length);
  }

  @Test
  public void pushStatusReportsTheChannel() throws Exception {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // With the permission held and no channel yet, permitted is true. configured is false, token
    // is empty and error is the not-configured text, because Firebase did not start.
    JSONObject status = new JSONObject(bridge.pushStatus());
    assertFalse(status.getBoolean("configured"));
    assertTrue(status.getBoolean("permitted"));
    assertEquals("", status.getString("token"));
    assertEquals("Notifiche push non configurate", status.getString("error"));
    assertEquals("1.0", status.getString("version"));

    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    // Recreating the channel with IMPORTANCE_NONE makes pushStatus report permitted false even
    // though the permission is held.
    manager.createNotificationChannel(
        new NotificationChannel(ChannelHelper.CHANNEL_ID, "Rift", NotificationManager.IMPORTANCE_NONE));
    assertFalse(new JSONObject(bridge.pushStatus()).getBoolean("permitted"));
  }

  @Test
  public void pushRetryRegistersAgain() {
    // The preferences are wiped first, so the error read afterwards can only have been written by
    // retryPush.
    activity.getSharedPreferences("rift-push", 0).edit().clear().commit();
    bridge.retryPush();
    assertEquals("Notifiche push non configurate",
        activity.getSharedPreferences("rift-push", 0).getString("error", null));
    assertEquals(PUSH_EVENT, web.getLastEvaluatedJavascript());
  }

  @Test
  public void notificationPermissionIsAskedWhenMissing() {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // With the permission granted, no prompt is made. After it is denied a prompt appears, and the
    // permission result sends the push event.
    bridge.requestNotificationPermission();
    assertNull(screen.getLastRequestedPermission());

    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    bridge.requestNotificationPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        screen.getLastRequestedPermission().requestedPermissions[0]);
    activity.onRequestPermissionsResult(MainActivity.REQUEST_NOTIFICATIONS, null, null);
    assertEquals(PUSH_EVENT, web.getLastEvaluatedJavascript());
  }

  @Test
  public void offlinePanelOpensTheStatusPage() {
    bridge.loadFailed();
    assertTrue(activity.offline);
    assertEquals(View.VISIBLE, activity.offlinePanel.getVisibility());
    activity.panelMessage.performClick();
    Intent status = screen.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, status.getAction());
    assertEquals("https://localhost:8443/status", status.getDataString());
  }

  @Test
  public void aValidatedNetworkReloadsWhileOffline() throws Exception {
    // Network's int constructor is hidden, so it is called by reflection with id 1.
    Network network = ReflectionHelpers.callConstructor(Network.class, ReflectionHelpers.ClassParameter.from(int.class, 1));
    NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
    shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    // A validated network while the page is online must not reload.
    activity.networkCallback.onCapabilitiesChanged(network, validated);
    Harness.await(() -> true);
    assertEquals(0, web.getReloadInvocations());

    bridge.loadFailed();
    // While offline, a network without VALIDATED still causes no reload. The validated one then
    // reloads exactly once.
    activity.networkCallback.onCapabilitiesChanged(network, ShadowNetworkCapabilities.newInstance());
    Harness.await(() -> true);
    assertEquals(0, web.getReloadInvocations());
    activity.networkCallback.onCapabilitiesChanged(network, validated);
    Harness.await(() -> true);
    assertEquals(1, web.getReloadInvocations());
  }

  @Test
  public void systemBackGoesToThePageOnceReady() {
    // Reaches the window's back dispatcher so the registered callback can be invoked directly.
    WindowOnBackInvokedDispatcher dispatcher = (WindowOnBackInvokedDispatcher)
        activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
    assertTrue(dispatcher.getTopCallback() instanceof BackInvokedCallback);
    // Before the page is ready, back evaluates no script. After ready(false) it calls
    // riftNativeBack.
    dispatcher.getTopCallback().onBackInvoked();
    assertNull(web.getLastEvaluatedJavascript());
    bridge.ready(false);
    dispatcher.getTopCallback().onBackInvoked();
    assertEquals("window.riftNativeBack&&window.riftNativeBack()", web.getLastEvaluatedJavascript());
  }

  @Test
  public void insetsPadTheScreen() {
    View root = (View) activity.webView.getParent();
    // The system bars give top 50 and bottom 20, and the keyboard gives bottom 300. The expected
    // padding is top 50 and bottom 300, the keyboard's inset rather than the bars' 20.
    root.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 50, 0, 20))
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
        .build());
    assertEquals(50, root.getPaddingTop());
    assertEquals(300, root.getPaddingBottom());
  }
}
