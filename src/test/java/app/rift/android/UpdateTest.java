/*
 * Drives the in-app updater end to end under Robolectric. Each test launches MainActivity through
 * Harness, publishes a Rift.json (and optionally a Rift.apk) on the stub server, then starts
 * checks either through the RiftNative bridge, as the page would, or directly on the AppUpdater.
 * Device-side verification is faked with ShadowPackageManager: launch() sets the installed
 * package's signer, and archive() says what the downloaded file contains. Outcomes are read from
 * toasts, the updater's checking and downloading flags, its blocking update dialog and the intents
 * the activity started.
 */
package app.rift.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import r.AppUpdater;
import r.JavascriptBridge;
import r.UpdateButtonListener;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  private static final String PKG = "app.rift.android";
  /**
   * Toast text expected after each failed manual check in
   * manualCheckReportsACurrentBuildAndFailures.
   */
  private static final String CHECK_FAILED = "Impossibile controllare gli aggiornamenti. Riprova.";
  /**
   * Arbitrary bytes. The installed app and a good archive carry equal signatures, while a refusal
   * row uses a different one.
   */
  private static final Signature SIGNER = new Signature(new byte[] {1, 2, 3});
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private AppUpdater updater;
  private ShadowPackageManager packages;
  private File apk;

  /**
   * Robolectric builds the SigningInfo and its shadow sets the signer list. With no arguments the
   * list is empty, which the refusal test uses for an installed app whose signatures are unknown.
   */
  private static SigningInfo signedBy(Signature... signatures) {
    SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
    shadowOf(info).setSignatures(signatures);
    return info;
  }

  // What the device reports for the downloaded archive.
  private void archive(String packageName, long versionCode, Signature signer) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.setLongVersionCode(versionCode);
    info.signingInfo = signedBy(signer);
    // The report is keyed by absolute path, so it only applies when the updater inspects the file
    // at apk.
    packages.setPackageArchiveInfo(apk.getAbsolutePath(), info);
  }

  @Before
  public void launch() throws Exception {
    controller = Harness.launch();
    activity = controller.get();
    updater = activity.updateChecker;
    packages = shadowOf(activity.getPackageManager());
    // Every test starts with the installed app signed by SIGNER, so an archive made with
    // archive(..., SIGNER) has the same signer.
    packages.getInternalMutablePackageInfo(PKG).signingInfo = signedBy(SIGNER);
    // The download location the tests expect: cache/updates/Rift.apk. It matches the
    // updates/Rift.apk path in the content URI checked in aVerifiedDownloadIsInstalled.
    apk = new File(new File(activity.getCacheDir(), "updates"), "Rift.apk");
  }

  /**
   * Calls checkForUpdates on the object registered as RiftNative, as the page's script would, then
   * runs the looper until checking drops.
   */
  private void check() throws Exception {
    ((JavascriptBridge) shadowOf(activity.webView).getJavascriptInterface("RiftNative")).checkForUpdates();
    Harness.await(() -> !updater.checking);
  }

  // The update screen's views that show the text.
  private ArrayList<View> onUpdateScreen(String text) {
    ArrayList<View> found = new ArrayList<>();
    // blockingDialog must already exist; if no update screen was built, this dereference throws.
    updater.blockingDialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    return found;
  }

  @Test
  public void manualCheckShowsTheUpdateScreenForANewerBuild() throws Exception {
    // Build 2 is newer than build 1, which Harness.launch published. "1.2" is the version string
    // that publish derives from versionCode 2.
    Harness.publish(2, PKG, null);
    check();
    assertTrue(updater.blockingDialog.isShowing());
    assertEquals(1, onUpdateScreen("È disponibile Rift 1.2.").size());
  }

  @Test
  public void manualCheckReportsACurrentBuildAndFailures() throws Exception {
    check();
    assertEquals("Rift è già aggiornato", ShadowToast.getTextOfLatestToast());

    // 33000 padding characters make the body oversized while it stays valid JSON for build 2 of
    // the right package.
    JSONObject oversized = Harness.publish(2, PKG, null).put("padding", "x".repeat(33000));
    // Three failure cases: a manifest for another package, no Rift.json at all (null), and the
    // oversized body, which is told apart by its leading brace.
    String[] failures = {"other.package", null, oversized.toString()};
    for (String failure : failures) {
      ShadowToast.reset();
      if (failure == null) {
        Files.delete(Harness.WWW.resolve("downloads/Rift.json"));
      } else if (failure.startsWith("{")) {
        Files.writeString(Harness.WWW.resolve("downloads/Rift.json"), failure);
      } else {
        Harness.publish(2, failure, null);
      }
      check();
      assertEquals(CHECK_FAILED, ShadowToast.getTextOfLatestToast());
      assertNull(updater.blockingDialog);
    }
  }

  @Test
  public void automaticChecksWaitSixHoursAndForOtherWork() throws Exception {
    // The first resume during launch already checked, so an automatic check right away is skipped.
    updater.checkForUpdates(false);
    assertFalse(updater.checking);
    // 21600001 ms is six hours plus one millisecond, just past the interval, so the next resume
    // starts a check.
    updater.lastCheckTime = System.currentTimeMillis() - 21600001L;
    controller.pause().resume();
    assertTrue(updater.checking);
    Harness.await(() -> !updater.checking);

    updater.lastCheckTime = 0;
    // With no recent check, an automatic check still does not start while a download is flagged.
    updater.downloading = true;
    updater.checkForUpdates(false);
    assertFalse(updater.checking);
    updater.downloading = false;
    Harness.publish(2, PKG, null);
    updater.checkForUpdates(false);
    Harness.await(() -> !updater.checking);
    // A check has just found build 2. Another automatic check does not start, even with
    // lastCheckTime cleared and no download flagged.
    updater.lastCheckTime = 0;
    updater.checkForUpdates(false);
    assertFalse(updater.checking);
  }

  @Test
  public void aVerifiedDownloadIsInstalled() throws Exception {
    // Seeding Random gives the same 12345 bytes on every run, so the published size and SHA-256
    // stay fixed.
    byte[] bytes = new byte[12345];
    new Random(1).nextBytes(bytes);
    Harness.publish(2, PKG, bytes);
    archive(PKG, 2, SIGNER);
    // Install permission is already granted, so no prompt comes between the download and the
    // install.
    packages.setCanRequestPackageInstalls(true);
    check();
    onUpdateScreen("Aggiorna ora").get(0).performClick();
    // The update button opens a progress dialog, which must close once downloading ends.
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress.isShowing());
    Harness.await(() -> !updater.downloading);
    assertFalse(progress.isShowing());
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    // A FileProvider content URI under authority app.rift.android.updates; the read-grant flag
    // lets the installer open it.
    assertEquals("content://app.rift.android.updates/updates/Rift.apk", install.getDataString());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertTrue(Files.readAllBytes(apk.toPath()).length == bytes.length);
  }

  @Test
  public void refusedDownloadsAreDeletedAndTheButtonWorksAgain() throws Exception {
    byte[] bytes = new byte[10000];
    new Random(2).nextBytes(bytes);
    // The first publish writes Rift.apk and returns its real size and digest. Republishing with
    // null keeps serving that file but drops size and sha256 from Rift.json.
    JSONObject manifest = Harness.publish(2, PKG, bytes);
    Harness.publish(2, PKG, null);
    check();
    String sha = manifest.getString("sha256");
    // Each row is {size, sha256, archive package, archive versionCode, archive signer}. Each row
    // changes one thing about the good download (10000 bytes, lower-case digest, PKG, 2, SIGNER),
    // including the digest's letter case.
    Object[][] refusals = {
        {9999, sha, PKG, 2L, SIGNER},
        {10000, sha.toUpperCase(), PKG, 2L, SIGNER},
        {10001, sha, PKG, 2L, SIGNER},
        {10000, sha.replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a'), PKG, 2L, SIGNER},
        {10000, sha, "other.package", 2L, SIGNER},
        {10000, sha, PKG, 1L, SIGNER},
        {10000, sha, PKG, 3L, SIGNER},
        {10000, sha, PKG, 2L, new Signature(new byte[] {9})},
        {10000, sha, PKG, 2L, null},
    };
    for (Object[] refusal : refusals) {
      ShadowToast.reset();
      // The shared manifest is edited in place and handed straight to the listener, so this row's
      // size and digest are what the download is checked against.
      manifest.put("size", refusal[0]).put("sha256", refusal[1]);
      // No signer: the installed app's signatures are unknown.
      archive((String) refusal[2], (Long) refusal[3], refusal[4] == null ? SIGNER : (Signature) refusal[4]);
      if (refusal[4] == null) {
        // Empties the installed app's signer list; this is the last row, so no later row sees it.
        packages.getInternalMutablePackageInfo(PKG).signingInfo = signedBy();
      }
      // Using the listener directly skips the update screen, which stays open from check() above.
      new UpdateButtonListener(updater, manifest).onClick(null);
      Harness.await(() -> !updater.downloading);
      assertEquals("Aggiornamento non riuscito. Riprova.", ShadowToast.getTextOfLatestToast());
      assertFalse(apk.exists());
      // The latest dialog is the progress dialog, which must be closed. The update screen must
      // still show, so the button can be pressed again.
      assertFalse(ShadowDialog.getLatestDialog().isShowing());
      assertTrue(updater.blockingDialog.isShowing());
      assertNull(shadowOf(activity).getNextStartedActivity());
    }
  }

  @Test
  public void installAsksForThePermissionFirst() throws Exception {
    // One byte is enough, because installApk is handed the file directly.
    Files.createDirectories(apk.getParentFile().toPath());
    Files.write(apk.toPath(), new byte[1]);
    packages.setCanRequestPackageInstalls(false);
    updater.apkFile = apk;
    updater.installApk();
    AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Declining the prompt drops the pending file.
    assertNull(updater.apkFile);

    updater.apkFile = apk;
    updater.installApk();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:" + PKG, settings.getDataString());
    packages.setCanRequestPackageInstalls(true);
    // After permission is granted, the next resume installs the pending file with an ACTION_VIEW
    // intent.
    controller.pause().resume();
    assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

    // With checkActivities on, Robolectric throws when no activity resolves a started intent,
    // standing for a device with no installer. The updater reports this with a toast.
    shadowOf(activity.getApplication()).checkActivities(true);
    updater.apkFile = apk;
    updater.installApk();
    assertEquals("Installazione non disponibile su questo dispositivo", ShadowToast.getTextOfLatestToast());
  }
}
