/*
 * When a network reports validated internet access, posts an InternetAvailableTask carrying this
 * callback to the activity's handler, so the follow-up runs on that handler's thread. The system
 * can call onCapabilitiesChanged many times for one network, so the task may be posted repeatedly.
 */
package r;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.rift.android.MainActivity;

import tasks.InternetAvailableTask;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
  public final MainActivity activity;

  public NetworkStateCallback(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
    if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
      activity.handler.post(new InternetAvailableTask(2, this));
    }
  }
}
