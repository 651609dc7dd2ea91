// Stands in for the app store's in-app update service: the factory of its update manager. Each app
// has one manager, so that a test can set what the store answers.
package e.e.a.e.a.a;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public class c_2 {

  private static final Map<Context, b_2> managers = new WeakHashMap<>();

  public static synchronized b_2 a(Context context) {
    return managers.computeIfAbsent(context.getApplicationContext(), app -> new b_2());
  }
}
