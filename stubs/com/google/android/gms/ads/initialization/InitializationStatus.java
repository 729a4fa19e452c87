// Stand-in for the AdMob SDK, which is not served here: ads answer on the main looper, as the SDK answers later.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public final class InitializationStatus {
  private final Map<String, AdapterStatus> adapters;

  public InitializationStatus(Map<String, AdapterStatus> adapters) {
    this.adapters = adapters;
  }

  public Map<String, AdapterStatus> getAdapterStatusMap() { return adapters; }
}
