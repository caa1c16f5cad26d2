/*
 * Runs the in-app self-update. checkForUpdates refuses to start while another check, a download or
 * the forced-update dialog is active, or while the six-hour limit applies, and then starts a
 * background UpdateRunnable that fetches the manifest through openServerConnection. A downloaded
 * APK is checked by verifyApk and passed to the system installer by installApk. The background
 * thread and the main thread share the public fields: checking and downloading act as busy flags,
 * lastCheckTime drives the limit, pendingAction waits for the end of a check, and apkFile holds
 * the file until it is installed.
 */
package r;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.rift.android.MainActivity;
import app.rift.android.R;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdater {

  /**
   * installApk and the decline choice of its permission dialog both clear this field, so an APK
   * can be handed to the installer at most once.
   */
  public File apkFile;
  public Dialog blockingDialog;
  public final MainActivity activity;
  /**
   * One-shot action that is run and reset to null when a check ends without an update, or when a
   * check fails.
   */
  public MainActionRunnable pendingAction;
  public boolean checking = false;
  public boolean downloading = false;
  public boolean unknownSourcesRequested = false;
  /**
   * Epoch milliseconds of the last started check. Zero lets the next automatic check through
   * unless the device clock reads less than six hours.
   */
  public long lastCheckTime = 0;
  /**
   * Bound to the main looper, so the background check posts its outcome back to the UI thread
   * through it.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  public AppUpdater(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * API 28 and later use the 64-bit version code. Older releases widen the int versionCode to
   * long.
   */
  public static long getVersionCode(PackageInfo packageInfo) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? packageInfo.getLongVersionCode()
        : packageInfo.versionCode;
  }

  // Lower-case hex SHA-256 digests of the package's signing certificates.
  public static HashSet<String> getSignatureHashes(PackageInfo packageInfo)
      throws NoSuchAlgorithmException {
    // signingInfo is filled only when the PackageInfo was fetched with GET_SIGNING_CERTIFICATES,
    // and the signatures array only with GET_SIGNATURES. verifyApk picks its flags to match.
    Signature[] signatures =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? packageInfo.signingInfo.getApkContentsSigners()
            : packageInfo.signatures;
    HashSet<String> hashes = new HashSet<>();
    // Null signatures give an empty set, and verifyApk rejects an empty installed set.
    if (signatures != null) {
      for (Signature signature : signatures) {
        byte[] encoded = signature.toByteArray();
        StringBuilder sha = new StringBuilder();
        for (byte digested : MessageDigest.getInstance("SHA-256").digest(encoded)) {
          // Masking with 0xff maps the signed byte to 0..255, so every byte becomes exactly two
          // hex digits. For example, byte -1 becomes "ff".
          sha.append(String.format(Locale.ROOT, "%02x", digested & 0xff));
        }

        hashes.add(sha.toString());
      }
    }
    return hashes;
  }

  public final void checkForUpdates(boolean manual) {
    // No check runs while the forced-update dialog is on screen.
    if (blockingDialog != null && blockingDialog.isShowing()) {
      return;
    }
    if (checking || downloading) {
      return;
    }
    // Automatic checks run at most every six hours.
    if (!manual && System.currentTimeMillis() - lastCheckTime < 21600000L) {
      return;
    }
    // The flag is set on the calling thread before the worker starts, so a second call cannot
    // start a parallel check. UpdateDialogRunnable or UpdateRunnable mode 1 clears it on the main
    // thread.
    checking = true;
    lastCheckTime = System.currentTimeMillis();
    new Thread(new UpdateRunnable(this, manual, 0)).start();
  }

  public final void installApk() {
    // The method does nothing if there is no file, if the file was deleted, or if the activity is
    // finishing.
    if (apkFile != null && apkFile.exists() && !activity.isFinishing()) {
      // On API 26 and later, the install-unknown-apps permission is needed. Without it, the dialog
      // either opens the settings screen (choice 0) or drops the file (choice 1).
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          && !activity.getPackageManager().canRequestPackageInstalls()) {
        new AlertDialog.Builder(activity)
            .setTitle("Consenti l’aggiornamento di Rift")
            .setMessage(
                "Android richiede il permesso di installare gli aggiornamenti da Rift. Puoi abilitarlo nella prossima schermata e poi tornare qui.")
            .setPositiveButton("Continua", new UpdateDialogChoiceListener(this, 0))
            .setNegativeButton("Annulla", new UpdateDialogChoiceListener(this, 1))
            .show();
      } else {
        // getUriForFile throws unless a FileProvider is registered under this authority and covers
        // the file's directory.
        String authority = activity.getPackageName() + ".updates";
        Uri contentUri = FileProvider.getUriForFile(activity, authority, apkFile);
        Intent install =
            new Intent(Intent.ACTION_VIEW)
                .setDataAndType(contentUri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The field is cleared before launch, so a repeated call cannot start a second install of
        // the same file, even if this launch fails.
        apkFile = null;
        try {
          activity.startActivity(install);
        } catch (Exception exception) {
          Toast.makeText(
                  activity, "Installazione non disponibile su questo dispositivo", Toast.LENGTH_LONG)
              .show();
        }
      }
    }
  }

  public final HttpURLConnection openServerConnection(String path) throws IOException {
    // Only HTTPS is used, with the host taken from a string resource. The path is appended as it
    // is, so callers pass it with a leading "/".
    URL url = new URL("https://" + activity.getString(R.string.server_host) + path);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(20000);
    // Redirects are not followed, so a 3xx reply appears as a non-200 code and the caller fails
    // the check.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("Cache-Control", "no-cache");
    return connection;
  }

  // Accepts only a newer build of this package, matching the manifest, signed like the installed app.
  public final void verifyApk(File apk, JSONObject manifest)
      throws PackageManager.NameNotFoundException, NoSuchAlgorithmException, JSONException {
    // The flags match what getSignatureHashes reads on each API level.
    int signatureFlags =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
    PackageManager packageManager = activity.getPackageManager();
    // Returns null when the file cannot be parsed as a package.
    PackageInfo downloaded = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), signatureFlags);
    PackageInfo installed = packageManager.getPackageInfo(activity.getPackageName(), signatureFlags);
    // The downloaded build must be newer than the installed one and exactly the version the
    // manifest lists. For example, with installed 41 and manifest 42, a downloaded 42 passes,
    // while 41 or 43 throws.
    if (downloaded == null
        || !activity.getPackageName().equals(downloaded.packageName)
        || getVersionCode(downloaded) <= getVersionCode(installed)
        || getVersionCode(downloaded) != manifest.getLong("versionCode")) {
      throw new SecurityException();
    }
    HashSet<String> installedHashes = getSignatureHashes(installed);
    HashSet<String> downloadedHashes = getSignatureHashes(downloaded);
    // The sets must be equal, so an extra or a missing certificate on either side is rejected. An
    // empty installed set is rejected, so two empty sets never match.
    if (installedHashes.isEmpty() || !installedHashes.equals(downloadedHashes)) {
      throw new SecurityException();
    }
  }
}
