// Stands in for React Native: the context that the host gives to each native module.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {

  public ReactApplicationContext(Context base) {
    super(base);
  }
}
