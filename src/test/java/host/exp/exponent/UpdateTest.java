package host.exp.exponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@Config(shadows = UpdateTest.ShadowAppUpdateManagerFactory.class, instrumentedPackages = "com.google.android.play.core.appupdate")
public class UpdateTest extends ModuleTestBase {

  /** The store has no app here: the factory hands out the library's own fake of it. */
  @Implements(AppUpdateManagerFactory.class)
  public static class ShadowAppUpdateManagerFactory {

    private static FakeAppUpdateManager store;

    @Implementation
    protected static AppUpdateManager create(Context context) {
      return store;
    }
  }

  private FakeAppUpdateManager store;
  private Activity activity;
  /** Each update flow started: its type, the activity and the request code. */
  private final List<Object[]> flows = new ArrayList<>();

  @Override
  protected void createModule() {
    store = new FakeAppUpdateManager(app) {
      @Override
      public boolean startUpdateFlowForResult(AppUpdateInfo info, int type, Activity from, int requestCode) {
        flows.add(new Object[] {type, from, requestCode});
        return super.startUpdateFlowForResult(info, type, from, requestCode);
      }
    };
    ShadowAppUpdateManagerFactory.store = store;
    super.createModule();
  }

  @Before
  public void openActivity() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /** Calls the method and lets the store's answer reach it. */
  private Promise answered(String method) {
    Promise promise = call(method);
    shadowOf(Looper.getMainLooper()).idle();
    return promise;
  }

  private void assertImmediateFlowStarted() {
    Object[] flow = flows.remove(0);
    assertEquals(AppUpdateType.IMMEDIATE, flow[0]);
    assertSame(activity, flow[1]);
    assertEquals(1, flow[2]);
  }

  @Test
  public void gpUpdateStartsAnAvailableUpdate() {
    assertEquals("1 else", answered("gpUpdate").getValue());

    store.setUpdateAvailable(2);
    reactContext.onHostResume(activity);
    assertEquals("2 success", answered("gpUpdate").getValue());
    assertImmediateFlowStarted();

    store.setInstallErrorCode(InstallErrorCode.ERROR_API_NOT_AVAILABLE);
    assertTrue(((String) answered("gpUpdate").getValue()).startsWith(" onfailure"));
  }

  @Test
  public void updateCheckResumesAnUpdateInProgress() {
    // The module was made before the activity came
    reactContext.onHostResume(activity);
    store.setUpdateAvailable(2);
    assertEquals("", answered("updateCheck").getValue());
    assertTrue(flows.isEmpty());

    answered("gpUpdate");
    assertImmediateFlowStarted();
    store.userAcceptsUpdate();
    store.downloadStarts();
    assertEquals("", answered("updateCheck").getValue());
    assertImmediateFlowStarted();
    store.setInstallErrorCode(InstallErrorCode.ERROR_API_NOT_AVAILABLE);
    assertEquals("NUNX", answered("updateCheck").getCode());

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
