/*
 * Gives tests one object for the three outside parties. Constructing it installs a WebView package
 * and builds MainActivity, whose Capacitor bridge call then drives. call posts a JSON message to
 * the androidBridge interface and polls the WebView's last evaluated script until Capacitor's
 * fromNative answer with the same callbackId appears. fix feeds locations to the shadow
 * LocationManager, and pass advances the main looper's clock. await alternates pass(10) with 10 ms
 * real sleeps, so both background threads and looper tasks make progress.
 */
package com.jaldalia.vipconvoy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.jaldalia.vipconvoy.tracking.TrackerService;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the hosts' part under Robolectric: the device (an installed WebView, location permission
 * and fixes, the clock), Android (starting the service that the plugin asked for) and the web page
 * (plugin calls through the bridge, as Capacitor's JavaScript sends them).
 */
public final class Hosts {
  /**
   * Capacitor answers a call by evaluating fromNative(json) in the WebView; call cuts off this
   * prefix and the closing parenthesis to read the JSON.
   */
  private static final String ANSWER_PREFIX = "window.Capacitor.fromNative(";
  /**
   * Static, so callback ids stay unique across every Hosts in one JVM run; the first call gets
   * "1".
   */
  private static int callbacks = 0;
  public final Application app = RuntimeEnvironment.getApplication();
  public final MainActivity activity;

  public Hosts() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // The WebView package is set beforehand, so the bridge that the activity creates already finds
    // an installed WebView.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Posts {@code ConvoyTracker.method(options)} and returns Capacitor's answer to it. */
  public JSONObject call(String method, JSONObject options) throws Exception {
    String callbackId = String.valueOf(++callbacks);
    JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
        .put("pluginId", "ConvoyTracker").put("methodName", method).put("options", options);
    WebView webView = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    AtomicReference<JSONObject> answer = new AtomicReference<>();
    await(() -> {
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      // No script yet, or another script, means the answer has not arrived, and the poll goes on.
      if (js == null || !js.startsWith(ANSWER_PREFIX)) return false;
      try {
        // For example, fromNative({"callbackId":"3",...}) gives the text between the 28-character
        // prefix and the last character.
        answer.set(new JSONObject(js.substring(ANSWER_PREFIX.length(), js.length() - 1)));
      } catch (Exception e) {
        // A script that has the prefix but isn't JSON fails the test at once instead of waiting
        // for the timeout.
        throw new AssertionError(js, e);
      }
      // Only the last evaluated script is seen, so an answer to an earlier call is parsed but
      // refused by its callbackId.
      return callbackId.equals(answer.get().optString("callbackId"));
    });
    return answer.get();
  }

  public void grantLocation() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  /** Starts the service that the plugin asked Android for. */
  public ServiceController<TrackerService> startRequestedService() {
    // Builds the service from the intent that the plugin's startForegroundService recorded, so the
    // service receives what start sent; startCommand(0, 1) delivers that intent with start id 1.
    return Robolectric.buildService(TrackerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
  }

  /** Delivers a fix taken {@code ageMs} ago from the given provider. */
  public void fix(String provider, double lat, double lng, long ageMs) {
    Location l = new Location(provider);
    l.setLatitude(lat);
    l.setLongitude(lng);
    l.setAccuracy(5);
    // Both the wall time and the elapsed realtime are set back by ageMs; for example, 5000 gives a
    // fix 5 s old on either clock, and 1_000_000 turns ms into ns.
    l.setTime(System.currentTimeMillis() - ageMs);
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000);
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
  }

  /** Lets time pass on the clock that the service's ticks follow. */
  public static void pass(long ms) {
    // Runs the main-looper tasks that fall due within ms while moving Robolectric's clock by that
    // much; no real time passes.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /**
   * Runs the main looper, which the service needs for cookies and stopping, with the clock going
   * on as in real time, until done holds.
   */
  public static void await(BooleanSupplier done) throws InterruptedException {
    // Gives up after 8 s of real time. Each round sleeps 10 ms, so other threads can work, and
    // moves the shadow clock 10 ms.
    for (long end = System.currentTimeMillis() + 8000; !done.getAsBoolean(); Thread.sleep(10)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      pass(10);
    }
  }
}
