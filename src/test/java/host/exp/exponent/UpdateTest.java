package host.exp.exponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.react.bridge.Promise;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public class UpdateTest extends ModuleTestBase {

  private e.e.a.e.a.a.b_2 store;
  private Activity activity;

  @Before
  public void openStore() {
    store = e.e.a.e.a.a.c_2.a(app);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  private void assertUpdateStarted(int type) {
    ShadowActivity.IntentForResult flow = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(1, flow.requestCode);
    assertEquals(type, flow.intent.getIntExtra("updateType", -1));
  }

  @Test
  public void gpUpdateStartsAnAvailableUpdate() {
    assertEquals("1 else", call("gpUpdate").getValue());

    store.setUpdate(2, 1, 0);
    assertTrue(((String) call("gpUpdate").getValue()).startsWith("2 catch"));
    reactContext.onHostResume(activity);
    assertEquals("2 success", call("gpUpdate").getValue());
    assertUpdateStarted(1);
    store.setUpdate(2, 0);
    assertEquals("2 success", call("gpUpdate").getValue());
    assertUpdateStarted(0);

    store.setFailure(new IllegalStateException("store unreachable"));
    assertTrue(((String) call("gpUpdate").getValue()).startsWith(" onfailure"));
  }

  @Test
  public void updateCheckResumesAnUpdateInProgress() {
    // The module was made before the activity came
    reactContext.onHostResume(activity);
    store.setUpdate(2, 1);
    assertEquals("", call("updateCheck").getValue());
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    store.setUpdate(3, 1);
    assertEquals("", call("updateCheck").getValue());
    assertUpdateStarted(1);
    store.setFailure(new IllegalStateException("store unreachable"));
    assertEquals("NUNX", call("updateCheck").getCode());

    reactContext.onActivityResult(activity, 1, Activity.RESULT_OK, null);
    assertEquals("RESULT OK", ShadowLog.getLogsForTag("NUNX").get(0).msg);
  }

  @Test
  public void crashThrowsWithoutSettling() {
    Promise promise = new Promise();
    assertThrows(RuntimeException.class, () -> reactContext.callMethod(module, "crash", promise));
    assertFalse(promise.isSettled());
  }
}
