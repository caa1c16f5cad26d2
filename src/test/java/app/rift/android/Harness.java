package app.rift.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

/** Runs the stand-in server on target/stub-www and launches the app as its host would. */
public final class Harness {
  /**
   * Relative to the working directory, so the tests and the server have to run from the same
   * folder.
   */
  public static final Path WWW = Paths.get("target", "stub-www");
  private static boolean serving;

  /** Serves Rift.json for the given build and, when given, Rift.apk with its size and digest. */
  public static JSONObject publish(long versionCode, String packageName, byte[] apk) throws Exception {
    Path downloads = Files.createDirectories(WWW.resolve("downloads"));
    if (!serving) {
      try {
        StubServer.start(WWW);
      } catch (BindException alreadyServing) {
        // Another test class of this JVM started it on the same folder.
      }
      // Set after a BindException too, so each later publish skips the start and only rewrites
      // files.
      serving = true;
    }
    JSONObject manifest = new JSONObject()
        .put("package", packageName).put("versionCode", versionCode).put("version", "1." + versionCode);
    // With no apk, size and sha256 are left out, and any Rift.apk an earlier call wrote stays in
    // place.
    if (apk != null) {
      Files.write(downloads.resolve("Rift.apk"), apk);
      manifest.put("size", apk.length)
          .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)));
    }
    // Written after Rift.apk, so a manifest with a digest never points at an older archive.
    Files.write(downloads.resolve("Rift.json"), manifest.toString().getBytes(StandardCharsets.UTF_8));
    return manifest;
  }

  /** Launches MainActivity and lets the update check of its first resume end. */
  public static ActivityController<MainActivity> launch() throws Exception {
    // Build 1 is the current build, so the check on the first resume finds nothing newer.
    publish(1, "app.rift.android", null);
    // The manifest opts in to back callbacks; Robolectric does not read that attribute from it.
    ShadowApplication.setEnableOnBackInvokedCallback(true);
    // FileProvider keeps the first test's cache folder; each test has its own.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    await(() -> !activity.updateChecker.checking);
    return controller;
  }

  /** Runs the main looper until the condition holds, for at most ten seconds. */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    // Returns quietly when time runs out, so callers must assert the condition themselves.
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      // Tested after idle, so callbacks posted by background work have already run.
      if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
        return;
      }
      // Lets download and check threads move on between passes.
      Thread.sleep(10);
    }
  }
}
