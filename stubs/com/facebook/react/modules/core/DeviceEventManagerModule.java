// Stands in for React Native: the JS module that takes device events.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
