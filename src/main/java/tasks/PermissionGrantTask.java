package tasks;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;
import android.widget.Toast;

import app.rift.android.MainActivity;

import java.util.ArrayList;

import r.AppUpdater;
import r.RiftChromeClient;

/**
 * Runs on the main thread, chosen by kind: 5 answers a camera or microphone request of the Rift
 * page, 6 ends a failed update download.
 */
public final class PermissionGrantTask implements Runnable {
  public final int kind;
  public final Object target;
  public final Object payload;

  public PermissionGrantTask(int kind, Object target, Object payload) {
    this.kind = kind;
    this.target = target;
    this.payload = payload;
  }

  // The runtime permission a WebView resource needs, or null for resources that are never granted.
  public static String permissionFor(String resource) {
    // A null resource throws NullPointerException in this switch.
    switch (resource) {
      case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
        return Manifest.permission.CAMERA;
      case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
        return Manifest.permission.RECORD_AUDIO;
      default:
        return null;
    }
  }

  // Grants the requested resources whose permissions the app holds; denies when there is none.
  public static void grantHeld(MainActivity activity, PermissionRequest request) {
    ArrayList<String> granted = new ArrayList<>();
    // Resources with no mapped permission are left out, so a request for only those is denied.
    for (String resource : request.getResources()) {
      String permission = permissionFor(resource);
      if (permission != null
          && activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
        granted.add(resource);
      }
    }
    // With no held permission, the whole request is denied rather than granted with an empty list.
    if (granted.isEmpty()) {
      request.deny();
    } else {
      request.grant(granted.toArray(new String[0]));
    }
  }

  @Override
  public final void run() {
    switch (kind) {
      // Only permissions not yet held are prompted for. Unmapped resources are never prompted for.
      case 5: {
        MainActivity activity = ((RiftChromeClient) target).activity;
        PermissionRequest request = (PermissionRequest) payload;
        ArrayList<String> missing = new ArrayList<>();
        for (String resource : request.getResources()) {
          String permission = permissionFor(resource);
          if (permission != null
              && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            missing.add(permission);
          }
        }
        // When every mapped permission is already held, the request is answered at once with no
        // prompt.
        if (missing.isEmpty()) {
          grantHeld(activity, request);
          return;
        }
        // The answer comes in MainActivity.onRequestPermissionsResult.
        activity.pendingPermissionRequest = request;
        // The pending slot holds one request, so a later request overwrites it before this prompt
        // is answered.
        activity.requestPermissions(missing.toArray(new String[0]), MainActivity.REQUEST_MEDIA);
        return;
      }

      // Any kind other than 5 runs this branch.
      case 6:
      default: {
        // target must be an AppUpdater and payload a ProgressDialog, or the casts throw.
        AppUpdater updater = (AppUpdater) target;
        // The update screen stays, so "Aggiorna ora" can start the download again.
        updater.downloading = false;
        ((ProgressDialog) payload).dismiss();
        Toast.makeText(
                updater.activity, "Aggiornamento non riuscito. Riprova.", Toast.LENGTH_LONG)
            .show();
        return;
      }
    }
  }
}
