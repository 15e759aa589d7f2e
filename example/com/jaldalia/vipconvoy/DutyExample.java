/*
 * Runs a driver's whole duty as one Robolectric test. It opens a session on a local CommandCentre,
 * logs the WebView in with the session's cookie, calls the plugin's start through Hosts and then
 * starts the service that Android was asked for. Each route point is delivered as a GPS fix and
 * awaited in TrackerState; one 3000 ms interval is then passed, and the test polls the server
 * until it holds that latitude. Finally the session is ended on the server, and one more fix and
 * interval should drive TrackerState to ended.
 */
package com.jaldalia.vipconvoy;

import static android.location.LocationManager.GPS_PROVIDER;

import android.webkit.CookieManager;

import com.jaldalia.vipconvoy.server.CommandCentre;
import com.jaldalia.vipconvoy.tracking.TrackerService;
import com.jaldalia.vipconvoy.tracking.TrackerState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The start (README): a driver's duty under Robolectric. The stub command centre is the server,
 * {@link Hosts} plays the web page, Android and the device; the app does the rest. Prints what
 * the server received and what ConvoyTracker.getState() answers, before and after the session ends.
 */
@RunWith(RobolectricTestRunner.class)
public class DutyExample {
  private static final String SESSION = "convoy-42";

  @Test public void onDuty() throws Exception {
    try (CommandCentre server = new CommandCentre()) {
      server.open(SESSION, "sid=driver-7");
      server.setStatus(SESSION, "EN_ROUTE", false);
      Hosts hosts = new Hosts();
      hosts.grantLocation();
      CookieManager.getInstance().setCookie(server.baseUrl(), "sid=driver-7");
      // The 3000 ms interval equals the time passed after each fix below, so each pass covers one
      // interval of the service.
      hosts.call("start", new JSONObject().put("sessionId", SESSION).put("baseUrl", server.baseUrl()).put("intervalMs", 3000));
      ServiceController<TrackerService> service = hosts.startRequestedService();

      double[][] route = { { 13.7563, 100.5018 }, { 13.7570, 100.5031 }, { 13.7581, 100.5046 } };
      for (double[] at : route) {
        hosts.fix(GPS_PROVIDER, at[0], at[1], 0);
        Hosts.await(() -> TrackerState.lat == at[0]);
        Hosts.pass(3000);
        // Compares latitudes exactly, which holds because the server stores the number the app
        // posted.
        Hosts.await(() -> server.points(SESSION).stream().anyMatch(p -> p.optDouble("lat") == at[0]));
      }
      server.points(SESSION).forEach(p -> System.out.println("server received: " + p));
      System.out.println("getState: " + hosts.call("getState", new JSONObject()).get("data"));

      server.end(SESSION);
      // A further fix and interval give the service a post to make after the end, which is how it
      // meets the ended session; the await below then waits for TrackerState.ended.
      hosts.fix(GPS_PROVIDER, 13.7590, 100.5060, 0);
      Hosts.pass(3000);
      Hosts.await(() -> TrackerState.ended);
      System.out.println("after the session ended: " + hosts.call("getState", new JSONObject()).get("data"));
      // Destroyed inside the try block, so the service stops before the server closes.
      service.destroy();
    }
  }
}
