// Stands in for React Native: the context of a React instance, with the host's part that the
// example and the tests play: resuming an activity, handing on its results, calling a module's
// method as the JS bridge does, and keeping the device events that reach JS.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {

  private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
  /** Each device event emitted to JS, as its name and its payload. */
  private final List<Object[]> deviceEvents = new CopyOnWriteArrayList<>();
  private Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
            (eventName, data) -> deviceEvents.add(new Object[] {eventName, data});
    return jsInterface.cast(emitter);
  }

  public List<Object[]> getDeviceEvents() {
    return deviceEvents;
  }

  /** Calls the module's @ReactMethod of that name with these arguments, as the JS bridge does. */
  public void callMethod(NativeModule module, String methodName, Object... args) {
    for (Method method : module.getClass().getDeclaredMethods()) {
      if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
        method.setAccessible(true);
        try {
          method.invoke(module, args);
        } catch (InvocationTargetException e) {
          if (e.getCause() instanceof RuntimeException) {
            throw (RuntimeException) e.getCause();
          }
          throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
          throw new RuntimeException(e);
        }
        return;
      }
    }
    throw new IllegalArgumentException(module.getName() + " has no method " + methodName);
  }
}
