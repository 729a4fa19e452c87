/*
 * Starts the host under Robolectric and checks, through the sets ShadowGodotPlugin fills, that the
 * plugin registered its singleton, 46 methods and 23 signals, and reports its name.
 */
package com.misarex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginLoadTest {
  @Test
  public void engineLoadsPluginFromManifestAndRegistersMethodsAndSignals() {
    GodotHost host = GodotHost.start();

    assertTrue(ShadowGodotPlugin.singletons.contains("TheBallServices"));
    // These counts are of distinct names, because the shadow stores them in sets.
    assertEquals(46, ShadowGodotPlugin.methods.size());
    assertTrue(ShadowGodotPlugin.methods.contains("request_server_auth_code"));
    assertEquals(23, ShadowGodotPlugin.signals.size());
    assertTrue(ShadowGodotPlugin.signals.contains("server_auth_code_result"));
    assertEquals("TheBallServices", host.plugin.getPluginName());
  }
}
