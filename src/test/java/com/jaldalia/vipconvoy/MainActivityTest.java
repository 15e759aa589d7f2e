/*
 * Checks that opening MainActivity through Hosts registers the ConvoyTracker plugin on its
 * Capacitor bridge.
 */
package com.jaldalia.vipconvoy;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void opensWithTheTrackerPluginOnItsBridge() {
    assertNotNull(new Hosts().activity.getBridge().getPlugin("ConvoyTracker"));
  }
}
