// Stands in for React Native: a module that the host hands to JS under its name.
package com.facebook.react.bridge;

public interface NativeModule {

  String getName();
}
