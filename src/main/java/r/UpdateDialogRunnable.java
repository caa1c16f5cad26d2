/*
 * Main-thread outcome of a successful update check. It clears the checking flag and then does one
 * of two things. If an update exists, it builds a full-screen, non-cancelable dialog whose single
 * button starts the download. Otherwise it runs any queued pendingAction and, for a manual check,
 * tells the user the app is up to date.
 */
package r;

import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.rift.android.MainActivity;
import app.rift.android.R;

import org.json.JSONObject;

public final class UpdateDialogRunnable implements Runnable {
  public final JSONObject manifest;
  public final boolean updateAvailable;
  public final AppUpdater updater;
  public final boolean notifyIfCurrent;

  public UpdateDialogRunnable(
      AppUpdater updater, boolean updateAvailable, JSONObject manifest, boolean notifyIfCurrent) {
    this.updater = updater;
    this.updateAvailable = updateAvailable;
    this.manifest = manifest;
    this.notifyIfCurrent = notifyIfCurrent;
  }

  @Override
  public final void run() {
    // Cleared before the finishing test, so a stale flag cannot block later checks.
    updater.checking = false;
    MainActivity activity = updater.activity;
    if (activity.isFinishing()) {
      return;
    }

    if (updateAvailable) {
      // Stored on the updater so checkForUpdates skips new checks while it is shown. Because it is
      // non-cancelable, back cannot dismiss it.
      updater.blockingDialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
      updater.blockingDialog.setCancelable(false);

      LinearLayout layout = new LinearLayout(activity);
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.setGravity(Gravity.CENTER);
      // Padding, margins and text padding are raw pixels. Only the icon size is scaled by density.
      layout.setPadding(40, 60, 40, 60);
      layout.setBackgroundColor(Color.rgb(11, 16, 26));

      ImageView icon = new ImageView(activity);
      icon.setImageResource(R.mipmap.ic_launcher_round);
      // For example, density 2.75 gives (int)(96 × 2.75) = 264 px, a 96 dp square.
      int size = (int) (96 * activity.getResources().getDisplayMetrics().density);
      layout.addView(icon, new LinearLayout.LayoutParams(size, size));

      TextView title = new TextView(activity);
      title.setText("Aggiorna Rift per continuare");
      title.setTextSize(26);
      title.setTextColor(Color.WHITE);
      title.setGravity(Gravity.CENTER);
      title.setPadding(0, 36, 0, 20);
      layout.addView(title);

      TextView text = new TextView(activity);
      text.setText(
          "È disponibile Rift " + manifest.optString("version")
                  + ". Installa l’aggiornamento per entrare. Account e conversazioni restano salvati.");
      text.setTextColor(Color.rgb(180, 190, 210));
      text.setGravity(Gravity.CENTER);
      layout.addView(text);

      Button button = new Button(activity);
      button.setText("Aggiorna ora");
      button.setOnClickListener(new UpdateButtonListener(updater, manifest));
      LinearLayout.LayoutParams buttonParams =
          new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      buttonParams.topMargin = 36;
      layout.addView(button, buttonParams);

      updater.blockingDialog.setContentView(layout);
      updater.blockingDialog.show();
      // Stretches the dialog window to fill the screen in both directions.
      updater.blockingDialog.getWindow().setLayout(
          WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
      // pendingAction stays queued while an update is required, so it is not run on this path.
      return;
    }

    MainActionRunnable pendingAction = updater.pendingAction;
    if (pendingAction != null) {
      // Cleared before running, so the action runs only once even if it starts another check.
      updater.pendingAction = null;
      pendingAction.run();
    }
    if (notifyIfCurrent) {
      Toast.makeText(activity, "Rift è già aggiornato", Toast.LENGTH_SHORT).show();
    }
  }
}
