/*
 * Runs the real TrackerService against a CommandCentre on loopback, with Hosts playing the page,
 * Android and the device. Each test opens session S1 for the cookie sid=driver-7 and sets that
 * cookie in the WebView's CookieManager. It starts tracking through the plugin with a 1000 ms
 * interval, then feeds fixes and moves the clocks. Meanwhile it watches TrackerState, the server's
 * stored points and last headers, and the tracker-queue.json file. tearDown destroys the service
 * before it closes the server.
 */
package com.jaldalia.vipconvoy.tracking;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.CookieManager;

import com.jaldalia.vipconvoy.Hosts;
import com.jaldalia.vipconvoy.MainActivity;
import com.jaldalia.vipconvoy.R;
import com.jaldalia.vipconvoy.server.CommandCentre;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TrackerServiceTest {
  private static final String LOGIN = "sid=driver-7";
  private CommandCentre server;
  private Hosts hosts;
  private File queueFile;
  private ServiceController<TrackerService> service;

  @Before public void setUp() throws Exception {
    server = new CommandCentre();
    server.open("S1", LOGIN);
    hosts = new Hosts();
    // The web page logs in once the app is open.
    CookieManager.getInstance().setCookie(server.baseUrl(), LOGIN);
    queueFile = new File(hosts.app.getFilesDir(), "tracker-queue.json");
  }

  @After public void tearDown() {
    if (service != null) service.destroy();
    server.close();
  }

  /** Starts tracking from the web page, and the service as Android does. */
  private TrackerService start(String sessionId, String baseUrl) throws Exception {
    // Destroys any earlier service first, so a second start in one test runs on a fresh service
    // instance.
    if (service != null) service.destroy();
    hosts.call("start", new JSONObject().put("sessionId", sessionId).put("baseUrl", baseUrl).put("intervalMs", 1000));
    service = hosts.startRequestedService();
    return service.get();
  }

  /** Delivers a GPS fix and lets one interval pass. */
  private void drive(double lat, long ageMs) throws Exception {
    hosts.fix(GPS_PROVIDER, lat, 100.5, ageMs);
    // Waits for the fix to reach TrackerState, so the 1000 ms pass after it, one interval, has
    // that fix to send.
    Hosts.await(() -> TrackerState.lat == lat);
    Hosts.pass(1000);
  }

  private void assertEnded(TrackerService s, String reason) throws Exception {
    // isStoppedBySelf shows that the service stopped itself; the checks then expect everything
    // cleared: not running, an empty queue, no config and no queue file.
    Hosts.await(() -> shadowOf(s).isStoppedBySelf());
    assertTrue(TrackerState.ended);
    assertEquals(reason, TrackerState.endedReason);
    assertFalse(TrackerState.running);
    assertEquals(0, TrackerState.queueSize);
    assertTrue(hosts.app.getSharedPreferences(TrackerService.PREFS, Context.MODE_PRIVATE).getAll().isEmpty());
    assertFalse(queueFile.exists());
  }

  @Test public void startsInTheForegroundAndSendsFixesWithTheWebViewLogin() throws Exception {
    hosts.grantLocation();
    server.setStatus("S1", "EN_ROUTE", true);
    TrackerService s = start("S1", server.baseUrl());
    Notification n = shadowOf(s).getLastForegroundNotification();
    assertEquals(TrackerService.CHANNEL_ID, n.getChannelId());
    assertEquals(R.drawable.ic_stat_duty, n.getSmallIcon().getResId());
    assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    // Tracking is expected to hold a wake lock and to request GPS updates exactly once.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertEquals(1, shadowOf((LocationManager) s.getSystemService(Context.LOCATION_SERVICE)).getLocationRequests(GPS_PROVIDER).size());

    drive(13.75, 0);
    Hosts.await(() -> TrackerState.lastSentAt > 0);
    JSONObject point = server.points("S1").get(0);
    assertEquals(13.75, point.getDouble("lat"), 0);
    assertEquals(5, point.getDouble("accuracy"), 0);
    // A point sent live carries no queued field; only points sent from the saved queue carry
    // queued true.
    assertFalse(point.has("queued"));
    // The post carries the WebView's login cookie, an Origin equal to baseUrl and X-Client
    // android-native.
    assertTrue(server.lastHeaders.getFirst("Cookie").contains(LOGIN));
    assertEquals(server.baseUrl(), server.lastHeaders.getFirst("Origin"));
    assertEquals("android-native", server.lastHeaders.getFirst("X-Client"));
    assertTrue(TrackerState.online);
    assertEquals(0, TrackerState.queueSize);
    // assignmentStatus and arrivedFinal come from the server's answer, which setStatus filled
    // before the start.
    assertEquals("EN_ROUTE", TrackerState.assignmentStatus);
    assertTrue(TrackerState.arrivedFinal);

    // With no new fix for an interval, the sent point is not sent again.
    Hosts.pass(1000);
    // The real sleep lets the service's own thread finish any tick before the next fix arrives.
    Thread.sleep(200);
    drive(13.76, 0);
    Hosts.await(() -> server.points("S1").size() > 1);
    assertEquals(13.76, server.points("S1").get(1).getDouble("lat"), 0);
  }

  @Test public void aStartCommandDuringASendKeepsOneTick() throws Exception {
    hosts.grantLocation();
    start("S1", server.baseUrl());
    hosts.fix(GPS_PROVIDER, 1, 100.5, 0);
    Hosts.await(() -> TrackerState.lat == 1);
    // The send waits 500 ms for the WebView's cookie on the main thread; Android starts the
    // service again meanwhile.
    ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
    for (int i = 0; i < 300 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
    // Another 500 ms matches the send's cookie wait, and the second start command then arrives
    // while that send is still under way.
    ShadowSystemClock.advanceBy(Duration.ofMillis(500));
    service.startCommand(0, 2);
    Hosts.await(() -> TrackerState.lastSentAt > 0);
    Thread.sleep(200);
    ShadowLooper tracker = shadowOf(ShadowLooper.getAllLoopers().stream()
        .filter(l -> l.getThread().getName().equals("convoy-tracker")).findFirst().get());
    // On the convoy-tracker looper, equal earliest and latest scheduled times show that no second,
    // offset tick was added.
    assertEquals(tracker.getNextScheduledTaskTime(), tracker.getLastScheduledTaskTime());
  }

  @Test public void aFreshGpsFixWinsElseTheNewerFix() throws Exception {
    hosts.grantLocation();
    // Enabled so that the shadow LocationManager delivers the network fix too.
    shadowOf((LocationManager) hosts.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(NETWORK_PROVIDER, true);
    start("S1", server.baseUrl());
    hosts.fix(NETWORK_PROVIDER, 2, 2, 0);
    Hosts.await(() -> TrackerState.lat == 2);
    // Older than the network fix, but at most 10 s old: it wins and is shown.
    drive(1, 5000);
    Hosts.await(() -> !server.points("S1").isEmpty());
    assertEquals(1, server.points("S1").get(0).getDouble("lat"), 0);

    // 11 s old now: the newer network fix is sent.
    Hosts.pass(5000);
    Hosts.await(() -> lastLat() == 2);
  }

  /**
   * Latitude of the last stored point, or 0 while the server has none, so an await can wait for a
   * given latest value.
   */
  private double lastLat() {
    List<JSONObject> points = server.points("S1");
    return points.isEmpty() ? 0 : points.get(points.size() - 1).optDouble("lat");
  }

  /** Goes offline with one point queued and saved, and lets the service die. */
  private void offline() throws Exception {
    // A server opened and closed at once gives a baseUrl whose port no longer answers, so every
    // post fails as offline.
    CommandCentre down = new CommandCentre();
    down.close();
    hosts.grantLocation();
    start("S1", down.baseUrl());
    drive(1, 5000);
    Hosts.await(() -> !TrackerState.online && queueFile.exists());
    assertEquals(1, TrackerState.queueSize);
    // Destroyed rather than stopped through the plugin, so the saved queue file survives, as when
    // the process is killed.
    service.destroy();
    service = null;
  }

  @Test public void offlinePointsAreSavedAndSentFlaggedQueuedAfterARestart() throws Exception {
    offline();
    // The restart posts to the live server, and the one saved point should arrive first, flagged
    // queued.
    start("S1", server.baseUrl());
    Hosts.await(() -> !server.points("S1").isEmpty());
    JSONObject point = server.points("S1").get(0);
    assertEquals(1, point.getDouble("lat"), 0);
    assertTrue(point.getBoolean("queued"));
    assertTrue(TrackerState.online);
    // The sent point leaves the saved queue too, so a killed process can't send it again.
    Hosts.await(() -> {
      try {
        return Files.readString(queueFile.toPath()).contains("\"points\":[]");
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
  }

  @Test public void aRestartForAnotherSessionStartsEmpty() throws Exception {
    offline();
    // Opened with the same login, so the session id is the only difference; the point at lat 1
    // saved for S1 must not show up.
    server.open("S2", LOGIN);
    start("S2", server.baseUrl());
    drive(3, 0);
    Hosts.await(() -> !server.points("S2").isEmpty());
    for (JSONObject p : server.points("S2")) assertEquals(3, p.getDouble("lat"), 0);
  }

  @Test public void anEndedOrUnknownSessionEndsTheTrip() throws Exception {
    hosts.grantLocation();
    // S1 is ended on the server and S9 was never opened; both should end the trip with the same
    // reason.
    server.end("S1");
    for (String session : new String[] { "S1", "S9" }) {
      TrackerService s = start(session, server.baseUrl());
      // A different latitude for each pass keeps drive's wait on TrackerState.lat from passing at
      // once on the old value.
      drive(session.equals("S1") ? 1 : 9, 0);
      assertEnded(s, "SESSION_ENDED");
    }
  }

  @Test public void aRefusedLoginRetriesWithAFresherCookieElseLogsOut() throws Exception {
    hosts.grantLocation();
    TrackerService s = start("S1", server.baseUrl());
    drive(1, 0);
    Hosts.await(() -> TrackerState.lastSentAt > 0);
    // The server wants a new login, which the WebView has.
    server.open("S1", "sid=renewed");
    CookieManager.getInstance().setCookie(server.baseUrl(), "sid=renewed");
    drive(2, 0);
    // open replaced the session, so its point list stays empty until the refused post is retried
    // with the newer cookie and accepted.
    Hosts.await(() -> !server.points("S1").isEmpty());
    assertFalse(TrackerState.ended);

    // It wants yet another, which the WebView lacks.
    server.open("S1", "sid=other");
    drive(3, 0);
    // This time the retry meets the same refusal, and the trip ends as LOGGED_OUT with everything
    // cleared.
    assertEnded(s, "LOGGED_OUT");
  }

  @Test public void withoutConfigOrPermissionNothingIsSent() throws Exception {
    // Built without the plugin's intent and with no config stored, the service should stop itself
    // at once and never go to the foreground.
    TrackerService bare = Robolectric.buildService(TrackerService.class).create().startCommand(0, 1).get();
    assertTrue(shadowOf(bare).isStoppedBySelf());
    assertNull(shadowOf(bare).getLastForegroundNotification());

    // Now the config is stored, but no location permission has been granted.
    start("S1", server.baseUrl());
    hosts.fix(GPS_PROVIDER, 1, 1, 0);
    Hosts.pass(1000);
    Thread.sleep(200);
    // The error is expected to contain this text, and nothing is queued or posted.
    assertTrue(TrackerState.error.contains("สิทธิ์"));
    assertEquals(0, TrackerState.queueSize);
    assertTrue(server.points("S1").isEmpty());
  }

  @Test public void aBatchThatTheServerRefusesIsDropped() throws Exception {
    hosts.grantLocation();
    start("S1", server.baseUrl());
    // The server refuses a batch with a latitude above 90; lastHeaders being set shows that the
    // refused post was made.
    drive(95, 0);
    Hosts.await(() -> server.lastHeaders != null);
    Hosts.pass(1000);
    drive(1, 0);
    Hosts.await(() -> !server.points("S1").isEmpty());
    // Had the point at 95 stayed queued, it would go out with the next batch and the whole batch
    // would be refused, so the await above would time out.
    for (JSONObject p : server.points("S1")) assertEquals(1, p.getDouble("lat"), 0);
  }
}
