package host.exp.exponent;

import android.media.AudioManager;

import org.junit.Test;

/**
 * The host's part, as a JS app plays it: the module from the app's package, a few calls by name,
 * each printed with how its promise settled. Run it with: mvn -q test -Dtest=Example
 */
public class Example extends ModuleTestBase {

  private void show(String method) {
    System.out.println(method + " -> " + call(method));
  }

  @Test
  public void run() {
    show("init");
    show("checkBle");
    show("scoState");
    show("activateSCO");
    System.out.println("(the headset's SCO link connects)");
    sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
    show("scoState");
  }
}
