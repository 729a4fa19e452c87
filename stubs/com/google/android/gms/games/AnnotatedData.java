// Stand-in for the Play Games Services v2 SDK, which is not served here: the device's one account and its leaderboards, held in memory.
package com.google.android.gms.games;

public class AnnotatedData<T> {
  private final T data;
  private final boolean stale;

  public AnnotatedData(T data, boolean stale) {
    this.data = data;
    this.stale = stale;
  }

  public T get() { return data; }

  public boolean isStale() { return stale; }
}
