package compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * Looks up the app's push notification channel as the system holds it.
 */
public final class ChannelHelper {
  /**
   * Application creates the push channel under this id.
   */
  public static final String CHANNEL_ID = "rift-push";

  /**
   * Returns null while no channel with this id exists.
   */
  public static NotificationChannel channelFor(NotificationManager manager) {
    return manager.getNotificationChannel(CHANNEL_ID);
  }
}
