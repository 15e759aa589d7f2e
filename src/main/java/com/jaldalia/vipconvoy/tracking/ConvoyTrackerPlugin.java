/*
 * Exposes three calls to the web page through Capacitor. start writes sessionId, baseUrl and an
 * optional intervalMs to the TrackerService.PREFS preferences and asks Android to start
 * TrackerService in the foreground; getState answers a snapshot of TrackerState; stop clears the
 * config through TrackerService.clearConfig and stops the service. The service takes its settings
 * from those preferences, so start commits them before it sends the start request.
 */
package com.jaldalia.vipconvoy.tracking;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * The web page's handle on duty tracking: stores the config that {@link TrackerService} reads,
 * starts and stops the service and reports {@link TrackerState}. The location permission goes
 * through Capacitor's own checkPermissions/requestPermissions under the alias "location".
 */
@CapacitorPlugin(
  name = "ConvoyTracker",
  permissions = @Permission(
    alias = "location",
    strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }
  )
)
public class ConvoyTrackerPlugin extends Plugin {
  @PluginMethod public void start(PluginCall call) {
    String sessionId = call.getString("sessionId");
    String baseUrl = call.getString("baseUrl");
    // A missing option rejects the call before the preferences are touched, so any earlier config
    // stays as it was and no service is started.
    if (sessionId == null || baseUrl == null) {
      call.reject("sessionId and baseUrl are required");
      return;
    }
    // Cleared first, so a start without intervalMs leaves the service's default in force.
    SharedPreferences.Editor config = getContext().getSharedPreferences(TrackerService.PREFS, Context.MODE_PRIVATE)
      .edit().clear().putString("sessionId", sessionId).putString("baseUrl", baseUrl);
    // A JavaScript number arrives as Integer, Long or Double; optLong takes each.
    if (call.hasOption("intervalMs")) config.putLong("intervalMs", call.getData().optLong("intervalMs"));
    // Written synchronously, so the service finds the config when it starts.
    config.commit();
    // A foreground start lets the service run while the app is in the background; Android then
    // expects the service to call startForeground soon after.
    ContextCompat.startForegroundService(getContext(), new Intent(getContext(), TrackerService.class));
    // Resolves at once with TrackerState as it stands when the start is requested, not after the
    // service has run.
    call.resolve(TrackerState.toJson());
  }

  @PluginMethod public void getState(PluginCall call) {
    call.resolve(TrackerState.toJson());
  }

  @PluginMethod public void stop(PluginCall call) {
    // Cleared before the stop, so a later start of the service finds no session; the tests show
    // this also deletes the saved queue file.
    TrackerService.clearConfig(getContext());
    getContext().stopService(new Intent(getContext(), TrackerService.class));
    call.resolve();
  }
}
