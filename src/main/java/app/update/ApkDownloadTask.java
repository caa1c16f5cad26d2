/*
 * Runs one of four jobs on an executor or handler thread, chosen by the kind field: kind 0 encodes
 * an event and hands it to a backend, kind 1 downloads and checks an update package, kind 2
 * installs that package, and any other kind passes an intent to a handler. The three Object fields
 * carry different types for each kind and are cast back in run, so the constructor arguments must
 * match the kind. Kind 1 posts a kind 2 task to the main handler on success, or a
 * PermissionGrantTask on failure.
 */
package app.update;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;

import tasks.TaskCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.logging.Logger;

import org.json.JSONObject;

import r.AppUpdater;

import transport.EventInternal;
import transport.TransportContext;

import intents.IntentHandler;

import scheduling.ScheduleCallback;

import tasks.PermissionGrantTask;

import execution.SerialExecutor;

import backend.TransportBackend;

import registry.Transport;

/**
 * One class for several unrelated jobs, so each branch of run reads its own inputs by casting the
 * shared fields.
 */
public final class ApkDownloadTask implements Runnable {
    /**
     * Chooses the branch in run: 0 schedules, 1 downloads, 2 installs, anything else handles an
     * intent.
     */
    public final int kind;
    public final Object context;
    public final Object payload;
    public final Object extra;
    /**
     * Set only by the scheduling constructor; the other constructor leaves it null.
     */
    public final ScheduleCallback callback;

    /**
     * Used for kinds 1, 2 and the intent kind, none of which read callback.
     */
    public ApkDownloadTask(Object context, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.context = context;
        this.payload = payload;
        this.extra = extra;
        this.callback = null;
    }

    /**
     * Always builds a kind 0 task, storing the scheduler as context, the transport context as
     * payload and the event as extra.
     */
    public ApkDownloadTask(EventScheduler eventScheduler, TransportContext transportContext, ScheduleCallback callback, EventInternal eventInternal) {
        this.kind = 0;
        this.context = eventScheduler;
        this.payload = transportContext;
        this.extra = eventInternal;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                TransportContext transportContext = (TransportContext) this.payload;
                String backendName = transportContext.backendName;
                EventInternal eventInternal = (EventInternal) this.extra;
                EventScheduler eventScheduler = (EventScheduler) this.context;
                Logger logger = EventScheduler.log;
                try {
                    // A backend name that is not registered is logged, the event is dropped and
                    // the error goes to the callback. Nothing is thrown to the caller.
                    Transport transport = eventScheduler.transports.get(backendName);
                    if (transport == null) {
                        String message = "Transport backend '" + backendName + "' is not registered";
                        logger.warning(message);
                        callback.onSchedule(new IllegalArgumentException(message));
                        return;
                    }
                    ((SerialExecutor) eventScheduler.runner).execute(new DispatchTask(eventScheduler, transportContext, ((TransportBackend) transport).encode(eventInternal), 0));
                    // Success only means the event was queued on the serial runner, not that it
                    // was sent.
                    callback.onSchedule(null);
                    return;
                } catch (Exception e) {
                    logger.warning("Error scheduling event " + e.getMessage());
                    callback.onSchedule(e);
                    return;
                }
            case 1:
                JSONObject updateInfo = (JSONObject) this.payload;
                ProgressDialog progressDialog = (ProgressDialog) this.extra;
                AppUpdater updater = (AppUpdater) this.context;
                Handler handler = updater.mainHandler;
                File file = null;
                try {
                    // A missing or non-numeric field throws JSONException, which the catch below
                    // treats like any other failure.
                    long size = updateInfo.getLong("size");
                    String sha256 = updateInfo.getString("sha256");
                    // The declared size must lie between 10000 and 104857600 bytes inclusive;
                    // otherwise control falls through to the SecurityException after these checks.
                    if (size >= 10000) {
                        if (size <= 104857600) {
                            // Requires exactly 64 lowercase hex digits, matching the lowercase hex
                            // built from the digest below.
                            if (sha256.matches("[a-f0-9]{64}")) {
                                File updatesDir = new File(updater.activity.getCacheDir(), "updates");
                                updatesDir.mkdirs();
                                // Fixed name, so each download overwrites the previous file in the
                                // same cache folder.
                                file = new File(updatesDir, "Rift.apk");
                                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                                HttpURLConnection connection = updater.openServerConnection("/downloads/Rift.apk");
                                long bytesRead = 0;
                                try {
                                    // Any status other than 200 aborts before the file is opened.
                                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                        throw new IOException();
                                    }
                                    // The streams close before the finally disconnects the
                                    // connection.
                                    try (InputStream inputStream = connection.getInputStream();
                                         FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                                        byte[] buffer = new byte[32768];
                                        while (true) {
                                            int read = inputStream.read(buffer);
                                            if (read == -1) {
                                                break;
                                            }
                                            bytesRead += read;
                                            // Reject downloads larger than the announced size
                                            if (bytesRead > size) {
                                                throw new IOException();
                                            }
                                            messageDigest.update(buffer, 0, read);
                                            fileOutputStream.write(buffer, 0, read);
                                        }
                                    }
                                } finally {
                                    connection.disconnect();
                                }
                                // Hex-encode the digest to compare it with the expected checksum
                                StringBuilder hex = new StringBuilder();
                                byte[] hash = messageDigest.digest();
                                int i = 0;
                                while (i < hash.length) {
                                    // Masking with 255 turns a signed byte into 0 to 255, so byte
                                    // -1 becomes 255 and prints as "ff", always two digits.
                                    hex.append(String.format(Locale.ROOT, "%02x", hash[i] & 255));
                                    i++;
                                }
                                // A short download passes the size cap in the loop, so the exact
                                // byte count is checked here as well as the hash.
                                if (bytesRead != size || !hex.toString().equals(sha256)) {
                                    throw new SecurityException();
                                }
                                // If this throws, the catch deletes the file and the install task
                                // is never posted.
                                updater.verifyApk(file, updateInfo);
                                // Installation runs on the main handler, with the dialog as
                                // payload and the file as extra, matching what kind 2 reads.
                                handler.post(new ApkDownloadTask(updater, progressDialog, file, 2));
                                return;
                            }
                        }
                    }
                    // Reached when any of the three checks on size or checksum fails.
                    throw new SecurityException();
                } catch (Exception e) {
                    // Null when the failure came before the file path was set, so nothing was
                    // written.
                    if (file != null) {
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                    // Every failure in this branch ends here, whatever exception was thrown.
                    handler.post(new PermissionGrantTask(6, updater, progressDialog));
                    return;
                }
            case 2:
                AppUpdater installer = (AppUpdater) this.context;
                // Clears the flag before installing, so it is reset even if installApk throws.
                installer.downloading = false;
                ((ProgressDialog) this.payload).dismiss();
                installer.apkFile = (File) this.extra;
                installer.installApk();
                return;
            default:
                Intent intent = (Intent) this.payload;
                TaskCallback taskCallback = (TaskCallback) this.extra;
                IntentHandler intentHandler = (IntentHandler) this.context;
                // The finally completes the task callback even when handleIntent throws, and the
                // exception still propagates.
                try {
                    intentHandler.handleIntent(intent);
                    return;
                } finally {
                    taskCallback.complete(null);
                }
        }
    }
}
