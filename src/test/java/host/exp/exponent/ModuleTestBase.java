package host.exp.exponent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The host's part: the module as the app's package makes it, called by name as JS calls it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestBase {

  protected Application app;
  protected ReactApplicationContext reactContext;
  protected NativeModule module;

  @Before
  public void createHost() {
    app = RuntimeEnvironment.getApplication();
    reactContext = new ReactApplicationContext(app);
    createModule();
  }

  protected void createModule() {
    module = new MyAudioPackage().createNativeModules(reactContext).get(0);
  }

  protected Promise call(String method, Object... args) {
    Promise promise = new Promise();
    Object[] withPromise = Arrays.copyOf(args, args.length + 1);
    withPromise[args.length] = promise;
    reactContext.callMethod(module, method, withPromise);
    return promise;
  }

  protected void sendBroadcast(Intent intent) {
    app.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The headset's SCO audio state, as the system broadcasts it. */
  protected void sco(int state) {
    sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
  }

  protected static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
    }
  }
}
