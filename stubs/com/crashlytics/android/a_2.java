// Stands in for the crash-reporting service: its forced crash throws, as the service's does.
package com.crashlytics.android;

public class a_2 {

  private static final a_2 instance = new a_2();

  public static a_2 z() {
    return instance;
  }

  public void x() {
    throw new RuntimeException("Crash forced through the crash service");
  }
}
