package host.exp.exponent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

@Config(shadows = ShadowScoAudioManager.class)
public class AudioTest extends ModuleTestBase {

  private AudioManager audio;
  private ShadowScoAudioManager phone;

  @Before
  public void findAudio() {
    audio = app.getSystemService(AudioManager.class);
    phone = Shadow.extract(audio);
  }

  @Test
  public void initRoutesToSpeakerAndFollowsSco() {
    audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
    assertEquals("", call("init").getValue());
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    assertTrue(audio.isSpeakerphoneOn());

    sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
    assertEquals("STARTED", call("scoState").getValue());
    sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
    assertEquals("STOPPED", call("scoState").getValue());

    sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
    app.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), null);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("STOPPING", call("scoState").getValue());
    assertEquals(1, phone.scoStops);
  }

  @Test
  public void speakerAndForcedSco() {
    call("init");
    call("stopSpeaker");
    assertFalse(audio.isSpeakerphoneOn());
    call("startSpeaker");
    assertTrue(audio.isSpeakerphoneOn());

    assertEquals("", call("forceStartSco").getValue());
    assertEquals(1, phone.scoStarts);
    assertEquals("", call("forceStopSco").getValue());
    assertEquals(1, phone.scoStops);
  }

  @Test
  public void activateAndDeactivateScoOnlyOnce() {
    call("init");
    assertEquals("BBZ", call("scoState").getValue());

    assertEquals("", call("activateSCO").getValue());
    assertEquals("", call("activateSCO").getValue());
    assertEquals("STARTING", call("scoState").getValue());
    assertEquals(1, phone.scoStarts);

    assertEquals("", call("deactivateSCO").getValue());
    assertEquals("", call("deactivateSCO").getValue());
    assertEquals("STOPPING", call("scoState").getValue());
    assertEquals(1, phone.scoStops);
  }

  @Test
  public void recordsOverScoToBase64() throws Exception {
    call("init");
    Promise recording = call("startRecordingOld");
    assertFalse(recording.isSettled());
    assertEquals(1, phone.scoStarts);

    sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
    assertEquals("", recording.getValue());
    // The microphone's audio, long enough for Base64.DEFAULT to break lines
    byte[] audioBytes = new byte[200];
    for (int i = 0; i < audioBytes.length; i++) {
      audioBytes[i] = (byte) i;
    }
    Files.write(new File(app.getExternalCacheDir(), "audiorecordtest.amr").toPath(), audioBytes);
    assertEquals(Base64.getEncoder().encodeToString(audioBytes), call("stopRecordingOld").getValue());

    call("startRecordingOld");
    assertEquals("", call("forceStopRecording").getValue());
    assertEquals("", call("stopRecordingOld").getValue());
  }

  /** A recorder that captured nothing: like Android's, its stop() throws. */
  @Implements(MediaRecorder.class)
  public static class ShadowEmptyRecorder extends ShadowMediaRecorder {
    @Implementation
    protected void stop() {
      throw new RuntimeException("stop failed");
    }
  }

  @Test
  @Config(shadows = ShadowEmptyRecorder.class)
  public void aRecordingThatFailedLeavesTheNextOneFree() {
    call("init");
    sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
    assertEquals("", call("startRecordingOld").getValue());
    assertEquals("AudioRecordTest", call("startRecordingOld").getCode());
    assertEquals("", call("stopRecordingOld").getValue());

    // The recording's file can't be written
    File file = new File(app.getExternalCacheDir(), "audiorecordtest.amr");
    file.delete();
    file.mkdir();
    assertEquals("RuntimeException or IOException in record()", call("startRecordingOld").getMessage());
    file.delete();
    Promise recording = call("startRecordingOld");
    sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
    assertEquals("", recording.getValue());
  }

  @Test
  public void playsBase64AfterScoStops() throws Exception {
    call("init");
    // As on a device, a released player throws when called
    ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    File translation = new File(app.getExternalCacheDir(), "translation.mp3");
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(translation.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(100, 0));
    byte[] audioBytes = {1, 2, 3, 4};

    Promise playing = call("playRecordingNew", Base64.getEncoder().encodeToString(audioBytes));
    assertEquals(1, phone.scoStops);
    assertFalse(translation.exists());
    sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
    assertArrayEquals(audioBytes, Files.readAllBytes(translation.toPath()));
    assertFalse(playing.isSettled());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals("", playing.getValue());

    assertEquals("prepare() failed", call("playRecordingNew", "not Base64!").getMessage());
    playing = call("playRecordingNew", Base64.getEncoder().encodeToString(audioBytes));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals("", playing.getValue());
    assertEquals("", call("stopPlaying").getValue());
  }

  @Test
  public void checksBleAndOpensScreens() {
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    assertEquals(true, call("checkBle").getValue());

    assertEquals("AudioRecordTest", call("openBtSettings").getCode());
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    reactContext.onHostResume(activity);
    assertEquals("", call("openBtSettings").getValue());
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.intent.getAction());

    assertEquals("", call("openGP").getValue());
    assertEquals(Uri.parse("market://details?id=host.exp.exponent"), shadowOf(app).getNextStartedActivity().getData());
    Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=host.exp.exponent"));
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "browser";
    browser.activityInfo.name = "Browser";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
    shadowOf(app).checkActivities(true);
    call("openGP");
    assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());

    assertThrows(RuntimeException.class, () -> reactContext.callMethod(module, "forceCrash"));
  }
}
