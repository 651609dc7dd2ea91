// Stands in for the crash-reporting service: its forced crash throws, as the service's does.
package com.crashlytics.android;

public class Crashlytics {

  private static final Crashlytics instance = new Crashlytics();

  public static Crashlytics getInstance() {
    return instance;
  }

  public void crash() {
    throw new RuntimeException("Crash forced through the crash service");
  }
}
