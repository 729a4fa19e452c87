// Stand-in for the AdMob SDK, which is not served here: ads answer on the main looper, as the SDK answers later.
package com.google.android.gms.ads.initialization;

public final class AdapterStatus {
  public enum State { NOT_READY, READY }

  private final State state;
  private final String description;
  private final int latency;

  public AdapterStatus(State state, String description, int latency) {
    this.state = state;
    this.description = description;
    this.latency = latency;
  }

  public State getInitializationState() { return state; }

  public String getDescription() { return description; }

  public int getLatency() { return latency; }
}
