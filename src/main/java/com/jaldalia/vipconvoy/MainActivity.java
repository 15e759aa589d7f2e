/*
 * Hosts the Capacitor web app and makes the convoy tracking plugin available to its bridge.
 */
package com.jaldalia.vipconvoy;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.jaldalia.vipconvoy.tracking.ConvoyTrackerPlugin;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registration comes before super.onCreate, which builds the bridge from the plugins
    // registered so far.
    registerPlugin(ConvoyTrackerPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
