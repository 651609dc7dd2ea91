package host.exp.exponent;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/** The phone's audio service, counting the requests to start and stop the headset's SCO link. */
@Implements(AudioManager.class)
public class ShadowScoAudioManager extends ShadowAudioManager {

  int scoStarts;
  int scoStops;

  @Implementation
  protected void startBluetoothSco() {
    scoStarts++;
  }

  @Implementation
  protected void stopBluetoothSco() {
    scoStops++;
  }
}
