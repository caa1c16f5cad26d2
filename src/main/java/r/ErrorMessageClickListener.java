/*
 * Click handler that opens the URL from the status_url string resource through the activity's
 * openUrl.
 */
package r;

import android.view.View;

import app.rift.android.MainActivity;
import app.rift.android.R;

public final class ErrorMessageClickListener implements View.OnClickListener {
  public final MainActivity activity;

  public ErrorMessageClickListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    activity.openUrl(activity.getString(R.string.status_url));
  }
}
