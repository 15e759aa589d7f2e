/*
 * Drives ConvoyTrackerPlugin through the real bridge with Hosts.call and checks its effects in
 * three places: the TrackerService.PREFS preferences, the shadow application's started and stopped
 * services, and TrackerState. No service is run here, so start only records the request to start
 * one.
 */
package com.jaldalia.vipconvoy.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaldalia.vipconvoy.Hosts;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConvoyTrackerPluginTest {
  private final Hosts hosts = new Hosts();
  private final SharedPreferences config = hosts.app.getSharedPreferences(TrackerService.PREFS, Context.MODE_PRIVATE);

  /**
   * Every start gets a baseUrl, so a failing start tests the sessionId check on its own.
   */
  private JSONObject start(JSONObject options) throws Exception {
    return hosts.call("start", options.put("baseUrl", "http://localhost:8080"));
  }

  @Test public void startStoresTheConfigAndStartsTheServiceUnlessSessionIdIsMissing() throws Exception {
    // A rejected call answers success false, and must neither request the service nor write any
    // config.
    assertFalse(start(new JSONObject()).getBoolean("success"));
    assertNull(shadowOf(hosts.app).getNextStartedService());
    assertFalse(config.contains("baseUrl"));

    assertTrue(start(new JSONObject().put("sessionId", "S1").put("intervalMs", 5000)).getBoolean("success"));
    assertEquals("S1", config.getString("sessionId", null));
    assertEquals("http://localhost:8080", config.getString("baseUrl", null));
    assertEquals(5000, config.getLong("intervalMs", 0));
    assertEquals(TrackerService.class.getName(), shadowOf(hosts.app).getNextStartedService().getComponent().getClassName());
  }

  @Test public void getStateAnswersTheTrackerState() throws Exception {
    // TrackerState is static and shared by every test, so it is set here rather than assumed;
    // after reset it is expected to be not running and online, with only queueSize changed on top.
    TrackerState.reset("S7");
    TrackerState.queueSize = 4;
    JSONObject state = hosts.call("getState", new JSONObject()).getJSONObject("data");
    assertEquals("S7", state.getString("sessionId"));
    assertFalse(state.getBoolean("running"));
    assertTrue(state.getBoolean("online"));
    assertEquals(4, state.getInt("queueSize"));
  }

  @Test public void stopClearsTheConfigAndQueueAndStopsTheService() throws Exception {
    start(new JSONObject().put("sessionId", "S1"));
    File queue = new File(hosts.app.getFilesDir(), "tracker-queue.json");
    // Writes a saved queue in the app's files dir, to show that stop removes that file as well as
    // the preferences.
    Files.writeString(queue.toPath(), "{\"sessionId\":\"S1\",\"points\":[]}");
    assertTrue(hosts.call("stop", new JSONObject()).getBoolean("success"));
    assertTrue(config.getAll().isEmpty());
    assertFalse(queue.exists());
    assertEquals(TrackerService.class.getName(), shadowOf(hosts.app).getNextStoppedService().getComponent().getClassName());
  }

  @Test public void locationPermissionGoesThroughCapacitor() throws Exception {
    // Before any grant Capacitor reports the alias as prompt; once the shadow grants both
    // permissions, it reports granted.
    assertEquals("prompt", hosts.call("checkPermissions", new JSONObject()).getJSONObject("data").getString("location"));
    hosts.grantLocation();
    assertEquals("granted", hosts.call("checkPermissions", new JSONObject()).getJSONObject("data").getString("location"));
  }
}
