/*
 * Initializes Firebase when the process starts, creates the push notification channel on Android 8
 * and later, and asks Firebase Messaging for a token. The token, or an error message, is stored in
 * the private "rift-push" preferences, and onComplete is the asynchronous callback that writes it.
 * registerForPush can be called again later to retry. When Firebase did not start, it stores an
 * error and returns without contacting Firebase.
 */
package app.rift.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import compat.ChannelHelper;

/**
 * Starts Firebase, creates the push channel and keeps the push token where the page's bridge reads
 * it (SharedPreferences "rift-push").
 */
public class Application extends android.app.Application implements OnCompleteListener<String> {
  /**
   * Static, so code holding no Application instance can read it. It is set once in onCreate and
   * checked by registerForPush before FirebaseMessaging is touched.
   */
  public static boolean firebaseReady = false;

  @Override
  public void onCreate() {
    super.onCreate();
    // No app is given when the app ships no Firebase configuration.
    firebaseReady = FirebaseApp.initializeApp(this) != null;
    // Notification channels exist only from API 26, so on older devices the channel is not
    // created.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager.class).createNotificationChannel(
          new NotificationChannel(
              ChannelHelper.CHANNEL_ID, "Notifiche di Rift", NotificationManager.IMPORTANCE_DEFAULT));
    }
    registerForPush();
  }

  public void registerForPush() {
    if (!firebaseReady) {
      pushPreferences().edit().putString("error", "Notifiche push non configurate").apply();
      return;
    }
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this);
  }

  @Override
  public void onComplete(Task<String> task) {
    SharedPreferences.Editor editor = pushPreferences().edit();
    // A success removes any earlier error, so a retry that succeeds leaves only the token. A
    // failure writes the error and keeps a previously stored token.
    if (task.isSuccessful()) {
      editor.putString("token", task.getResult()).remove("error");
    } else {
      Exception exception = task.getException();
      editor.putString("error", exception == null ? "Registrazione non riuscita" : String.valueOf(exception.getMessage()));
    }
    editor.apply();
  }

  public SharedPreferences pushPreferences() {
    return getSharedPreferences("rift-push", MODE_PRIVATE);
  }
}
