/*
 * A React Native bridge module that routes Android audio through Bluetooth SCO, records the
 * microphone to an AMR file, and plays base64 audio that JS sends. It also scans for, pairs and
 * connects Bluetooth Classic devices through a `Bluetooth` helper, and asks Google Play for app
 * updates. JS calls that cannot finish at once keep their `Promise` in a field, and a callback
 * settles it later: discovery, connection, playback completion or the SCO broadcast. `scoState` is
 * shared by the JS methods and the SCO receiver, which is where deferred recording and playback
 * actually start. `init` must run before any audio call because it assigns `audioManager`, and
 * `initNonBleModule` or `populateDeviceList` must run before most Bluetooth calls because they
 * create `bluetooth`.
 */
package host.exp.exponent;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import me.aflak.bluetooth.Bluetooth;
import me.aflak.bluetooth.interfaces.BluetoothCallback;
import me.aflak.bluetooth.interfaces.DeviceCallback;
import me.aflak.bluetooth.interfaces.DiscoveryCallback;

/**
 * Registered in the constructor as an activity event listener, so Play update flows started here
 * report back through onActivityResult.
 */
class MyAudioManager extends ReactContextBaseJavaModule implements ActivityEventListener {

  /**
   * Used as the error code on most promise rejections, not only for logging.
   */
  private static final String LOG_TAG = "AudioRecordTest";
  /**
   * Passed to startUpdateFlowForResult and matched in onActivityResult to pick out update-flow
   * results.
   */
  private static final int MY_REQUEST_CODE = 1;
  /**
   * Static, so each new instance's constructor overwrites it for all instances; it holds the AMR
   * recording path.
   */
  private static String fileName = null;
  /**
   * The decoded playback data is written here, overwriting the previous clip on every play.
   */
  private static String translationFileName = null;
  /**
   * Set when playback had to wait for SCO to go down; the SCO receiver reads and clears it on
   * DISCONNECTED.
   */
  private boolean scoPlayWhenDisconnected = false;
  /**
   * The recording counterpart: the SCO receiver reads and clears it on CONNECTED.
   */
  private boolean scoRecordWhenConnected;
  private Bluetooth bluetooth;
  private BluetoothAdapter bluetoothAdapter;
  private BluetoothDevice btDevice;
  /**
   * Holds the promise of the latest connectBT call; the device and discovery callbacks settle it
   * later.
   */
  private Promise btConnection;
  /**
   * Starts as BBZ, which is neither STARTED nor STOPPED, so the first record or play request
   * always goes through an SCO start or stop and waits for its broadcast.
   */
  private ScoState scoState = ScoState.BBZ;
  private MediaRecorder recorder = null;
  private MediaPlayer player = null;
  private Promise playPromise;
  private Promise recordingPromise;
  /**
   * Kept in a field so play() can still read it when the SCO receiver runs it later.
   */
  private String playData;
  private Boolean forceEnable = false;
  /**
   * Matching scan results are only ever appended to this list, so a device found in two scans
   * appears twice.
   */
  private List<BluetoothDevice> btDevices = new ArrayList<>();
  private Promise populateDeviceList;
  /**
   * Null until init assigns it.
   */
  private AudioManager audioManager = null;
  /**
   * Used by updateCheck; gpUpdate creates its own instance instead.
   */
  private AppUpdateManager appUpdateManager;
  private Context context;
  private ReactContext rContext;
  private Promise updatePromise;
  /**
   * Captured once at construction; the settings and update methods call getCurrentActivity() at
   * call time instead.
   */
  private Activity activity;

  public MyAudioManager(ReactApplicationContext context) {
    super(context);
    this.context = context;
    this.appUpdateManager = AppUpdateManagerFactory.create(this.context);
    this.rContext = context;
    // For example, the external cache dir plus "/audiorecordtest.amr".
    fileName = context.getExternalCacheDir().getAbsolutePath();
    fileName += "/audiorecordtest.amr";
    translationFileName = context.getExternalCacheDir().getAbsolutePath();
    translationFileName += "/translation.mp3";
    this.activity = getCurrentActivity();
    context.addActivityEventListener(this);
  }

  /**
   * Registered in init; it only logs two bond transitions, bonding to bonded and bonded to none.
   */
  private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      //Bond state changed
      if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
        // Integer.MIN_VALUE as the default means an intent missing these extras matches neither
        // branch.
        int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
        int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, Integer.MIN_VALUE);

        if (state == BluetoothDevice.BOND_BONDED && previousState == BluetoothDevice.BOND_BONDING) {
          Log.v("NUNX", "paireddd");
        } else if (state == BluetoothDevice.BOND_NONE && previousState == BluetoothDevice.BOND_BONDED) {
          Log.v("NUNX", "unpaireddd");
        }
      }
    }
  };

  /**
   * Attached to the Bluetooth helper by initNonBleModule or populateDeviceList; it forwards scan
   * results to JS as onDeviceFound events.
   */
  private DiscoveryCallback discoveryCallback = new DiscoveryCallback() {
    @Override
    public void onDevicePaired(BluetoothDevice bluetoothDevice) {
      Log.v("NUNX", "paired: " + bluetoothDevice);
      try {
        // If connectBT has not been called, btConnection is null and the NullPointerException, a
        // RuntimeException, is caught and logged.
        btConnection.resolve("");
      } catch (RuntimeException e) {
        Log.v("NUNX", "multiple invocations ex onDevicePaired" + e);
      }
    }

    @Override
    public void onError(int i) {
      Log.v("NUNX", "error: " + i);
    }

    @Override
    public void onDeviceUnpaired(BluetoothDevice bluetoothDevice) {
      Log.v("NUNX", "unpaired: " + bluetoothDevice);
    }

    @Override
    public void onDiscoveryStarted() {
      Log.v("NUNX", "discovery started");
      // On discovery start, every paired device is sent with the same onDeviceFound
      // event used for scan results.
      for (BluetoothDevice device : bluetooth.getPairedDevices()) {
        rContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onDeviceFound", device.getAddress());
      }
    }

    @Override
    public void onDeviceFound(BluetoothDevice bluetoothDevice) {
      // Only scan results named exactly one of these two names are kept and reported; paired
      // devices sent by onDiscoveryStarted skip this filter.
      if ((bluetoothDevice != null && bluetoothDevice.getName() != null && bluetoothDevice.getName().equals("MUAMA Enence")) ||
              (bluetoothDevice != null && bluetoothDevice.getName() != null && bluetoothDevice.getName().equals("V5"))) {
        btDevices.add(bluetoothDevice);
        rContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onDeviceFound", bluetoothDevice.getAddress());
        Log.v("NUNX", "found: " + bluetoothDevice.getName());
      }
    }

    @Override
    public void onDiscoveryFinished() {
      Log.v("NUNX", "discovery finished");
      // Resolves with the List's toString text, not a structured array.
      // The catch keeps a second report of the end from escaping the callback.
      try {
        // With two devices found this resolves a string such as "[addr1, addr2]", since
        // BluetoothDevice.toString() gives the address.
        populateDeviceList.resolve(btDevices.toString());
      } catch (RuntimeException e) {
        Log.v("NUNX", "multiple invocations ex onDiscoveryFinished" + e);
      }
    }
  };

  /**
   * Reports the result of bluetooth.connectToDevice() from connectBT and reconnect by settling
   * btConnection.
   */
  private DeviceCallback deviceCallback = new DeviceCallback() {
    @Override
    public void onDeviceConnected(BluetoothDevice bluetoothDevice) {
      try {
        btConnection.resolve("");
      } catch (RuntimeException e) {
        Log.v("NUNX", "multiple invocations ex onDeviceConnected" + e);
      }
      Log.v("NUNX", "connected: " + bluetoothDevice);
    }

    @Override
    public void onConnectError(BluetoothDevice bluetoothDevice, String s) {
      Log.v("NUNX", "valioooo: " + bluetoothDevice);
      try {
        // Uses the same message as connectBT's own failure path, so JS sees one error text for
        // both the synchronous and the asynchronous connect failure.
        btConnection.reject("AudioRecordTest", "createRfcommSocketToServiceRecord error");
      } catch (RuntimeException e) {
        Log.v("NUNX", "multiple invocations ex onConnectError" + e);
      }
      Log.v("NUNX", "connect errror" + s);
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice bluetoothDevice, String s) {
      Log.v("NUNX", "device disconnected: " + bluetoothDevice.getName());
    }

    @Override
    public void onMessage(byte[] message) {
      Log.v("NUNX", "message: " + new String(message));
    }

    @Override
    public void onError(int i) {
      Log.v("NUNX", "device error:" + i);
    }
  };

  /**
   * Turns the enable request from populateDeviceList into a scan once the adapter is on.
   */
  private BluetoothCallback bluetoothCallback = new BluetoothCallback() {
    @Override
    public void onBluetoothTurningOn() {
      Log.v("NUNX", "bt turning on");
    }

    @Override
    public void onBluetoothOff() {
      Log.v("NUNX", "bt now off");
    }

    @Override
    public void onBluetoothOn() {
      Log.v("NUNX", "bt now on");
      // forceEnable is set only by populateDeviceList when Bluetooth was off. It is cleared before
      // scanning, so later on-events do not repeat the scan.
      if (forceEnable) {
        forceEnable = false;
        bluetooth.startScanning();
      }
    }

    @Override
    public void onBluetoothTurningOff() {
      Log.v("NUNX", "bt turning off");
    }

    @Override
    public void onUserDeniedActivation() {
      // Only the library's enable dialog asks the user, and the module doesn't show it.
    }
  };

  /**
   * Registered in init; it is the only code that sets scoState to STARTED or STOPPED, and the
   * point where deferred record() and play() calls run.
   */
  private BroadcastReceiver mBluetoothScoReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // With -1 as the default, a missing extra or any other SCO state leaves scoState unchanged.
      int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
      if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
        scoState = ScoState.STARTED;
        Log.v("NUNX", "SCO connected");
        if (scoRecordWhenConnected) {
          // record() settles recordingPromise itself, resolving on a successful start and
          // rejecting otherwise.
          record();
          scoRecordWhenConnected = false;
        }
      }
      if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
        scoState = ScoState.STOPPED;
        Log.v("NUNX", "SCO disconnected");
        if (scoPlayWhenDisconnected) {
          play();
          scoPlayWhenDisconnected = false;
        }
      }
    }
  };

  @Override
  public String getName() {
    return "MyAudioManager";
  }

  /**
   * Calls AudioManager directly without updating scoState; the receiver records the outcome when
   * the broadcast arrives.
   */
  @ReactMethod
  private void forceStartSco(Promise promise) {
    audioManager.startBluetoothSco();
    promise.resolve("");
  }

  @ReactMethod
  private void forceStopSco(Promise promise) {
    audioManager.stopBluetoothSco();
    promise.resolve("");
  }

  /**
   * Requires init to have run, as do all other methods that use audioManager.
   */
  @ReactMethod
  private void startSpeaker(Promise promise) {
    audioManager.setSpeakerphoneOn(true);
    promise.resolve("");
  }

  @ReactMethod
  private void stopSpeaker(Promise promise) {
    audioManager.setSpeakerphoneOn(false);
    promise.resolve("");
  }

  /**
   * Must run before any SCO, speaker, record or play call. Each call registers the observer and
   * both receivers again.
   */
  @ReactMethod
  private void init(Promise promise) {
    // Its only job is to bind the observer to the main looper so onChange runs on the main thread;
    // handleMessage is empty.
    Handler localHandler = new Handler(Looper.getMainLooper()) {
      public void handleMessage(Message msg) {
      }
    };
    // With notifyForDescendants true, any change under Settings.System triggers stopSCO(), which
    // does nothing if SCO is already stopping or stopped.
    context.getContentResolver().
            registerContentObserver(Settings.System.CONTENT_URI, true,
                    new ContentObserver(localHandler) {
                      public void onChange(boolean selfChange) {
                        stopSCO();
                      }

                      public boolean deliverSelfNotifications() {
                        return false;
                      }
                    });

    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    context.registerReceiver(mBluetoothScoReceiver, filter);
    context.registerReceiver(mPairReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    // The starting route is normal mode with the speakerphone on.
    audioManager.setMode(AudioManager.MODE_NORMAL);
    audioManager.setSpeakerphoneOn(true);
    promise.resolve("");
  }

  @ReactMethod
  public void forceCrash() {
    throw new RuntimeException("This is a crash");
  }

  @ReactMethod
  private void scoState(Promise promise) {
    promise.resolve(scoState.toString());
  }

  /**
   * Resolves as soon as the request is sent, not when SCO connects; JS can poll scoState() to see
   * STARTED.
   */
  @ReactMethod
  private void activateSCO(Promise promise) {
    if (scoState == ScoState.STARTING || scoState == ScoState.STARTED) {
      promise.resolve("");
      return;
    }
    scoState = ScoState.STARTING;
    audioManager.startBluetoothSco();
    promise.resolve("");
  }

  @ReactMethod
  private void deactivateSCO(Promise promise) {
    if (scoState == ScoState.STOPPING || scoState == ScoState.STOPPED) {
      promise.resolve("");
      return;
    } else {
      scoState = ScoState.STOPPING;
      // If init has not run, audioManager is null; the NullPointerException is caught, the promise
      // still resolves, and scoState stays STOPPING until a disconnect broadcast arrives.
      try {
        audioManager.stopBluetoothSco();
      } catch (NullPointerException npe) {
        promise.resolve("");
      }

      promise.resolve("");
    }
  }

  @ReactMethod
  private void disconnectBT(Promise promise) {
    if (bluetooth != null) {
      try {
        bluetooth.disconnect();
        Log.v("NUNX", "disconnected from bt");
        promise.resolve("");
      } catch (NullPointerException npe) {
        promise.reject(LOG_TAG, "disconnect bluetooth null");
      }
    } else {
      promise.reject(LOG_TAG, "disconnect bluetooth null");
    }
  }

  @ReactMethod
  private void reconnect(Promise promise) {
    if (bluetooth != null) {
      try {
        bluetooth.connectToDeviceWithPortTrick(btDevice);
        promise.resolve("");
      } catch (Exception e) {
        try {
          promise.reject(LOG_TAG, "unpair error");
        } catch (RuntimeException ee) {
          Log.v("NUNX", "multiple invocations ex reconnect" + ee);
        }
      }
    } else {
      promise.reject(LOG_TAG, "bluetooth null");
    }
  }

  @ReactMethod
  private void getPairedDevices(Promise promise) {
    if (bluetooth != null) {
      try {
        for (BluetoothDevice device : bluetooth.getPairedDevices())
          Log.v("NUNX", device.getAddress() + " " + device.getName());
        promise.resolve("");
      } catch (Exception e) {
        try {
          promise.reject(LOG_TAG, "unpair error");
        } catch (RuntimeException ee) {
          Log.v("NUNX", "multiple invocations ex assign" + ee);
        }
      }
    } else {
      promise.reject(LOG_TAG, "bluetooth null");
    }
  }

  @ReactMethod
  private void crash(Promise p) {
    Crashlytics.getInstance().crash();
    p.resolve("");
  }

  /**
   * Gets the adapter the first time it is needed, and resolves true whether or not discovery was
   * running.
   */
  @ReactMethod
  private void stopDiscovery(Promise promise) {
    if (bluetoothAdapter == null) {
      BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
      try {
        bluetoothAdapter = bluetoothManager.getAdapter();
      } catch (NullPointerException npe) {
        promise.reject(LOG_TAG, "bluetoothManager null");
        return;
      }
    }
    if (bluetoothAdapter.isDiscovering()) {
      try {
        bluetoothAdapter.cancelDiscovery();
        promise.resolve(true);
      } catch (NullPointerException npe) {
        promise.reject(LOG_TAG, "bluetoothAdapter null");
      }
      return;
    }
    promise.resolve(true);
  }

  @ReactMethod
  private void isDiscovering(Promise promise) {
    // Resolves false while the adapter has not yet been obtained.
    if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
      promise.resolve(true);
      return;
    }
    promise.resolve(false);
  }

  // Connect to a bluetooth device
  @ReactMethod
  private void connectBT(String btAddress, Promise promise) {
    // Replaced on every call, so callbacks from an earlier connect attempt settle this newer
    // promise.
    btConnection = promise;
    // Candidates are the scanned devices first, then the paired ones once the helper exists. The
    // first address match wins, and the method returns after it whether or not the connect call
    // threw.
    List<BluetoothDevice> allDevices = new ArrayList<>(btDevices);
    if (bluetooth != null) {
      allDevices.addAll(bluetooth.getPairedDevices());
    }
    for (BluetoothDevice device : allDevices) {
      Log.v("NUNX", device.getAddress() + " " + btAddress);
      if (device.getAddress() != null && device.getAddress().equals(btAddress)) {
        Log.v("NUNX", "connectingbt: " + btAddress);
        try {
          // The connection result comes later through deviceCallback. btDevice is set only when
          // this call returns without throwing. If bluetooth is null but btDevices holds a match,
          // the NullPointerException is caught here and the promise is rejected.
          bluetooth.connectToDevice(device);
          btDevice = device;
        } catch (Exception e) {
          Log.v("NUNX", "connecting in java failed: " + btAddress);
          try {
            btConnection.reject(LOG_TAG, "createRfcommSocketToServiceRecord error");
          } catch (RuntimeException ee) {
            Log.v("NUNX", "multiple invocations ex connectBT1" + ee);
          }
        }
        return;
      }
    }
    // No candidate address matched; btConnection still refers to this rejected promise.
    promise.reject(LOG_TAG, "No devices to connect to");
  }

  @ReactMethod
  private void initNonBleModule(Promise promise) {
    // If there is no BluetoothManager, bluetoothAdapter keeps its old value, which may be null.
    BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    if (bluetoothManager != null) {
      bluetoothAdapter = bluetoothManager.getAdapter();
    }
    // Replaces any existing instance. Callbacks are attached before onStart() is called.
    bluetooth = new Bluetooth(context);
    bluetooth.setDiscoveryCallback(discoveryCallback);
    bluetooth.setDeviceCallback(deviceCallback);
    bluetooth.setBluetoothCallback(bluetoothCallback);
    bluetooth.onStart();
    promise.resolve("");
  }

  @ReactMethod
  private void openBtSettings(Promise promise) {
    try {
      // With no current activity, the NullPointerException is caught and passed to reject.
      getCurrentActivity().startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 0);
      promise.resolve("");
    } catch (NullPointerException npe) {
      promise.reject(LOG_TAG, npe);
    }
  }

  @ReactMethod
  private void connectedDevice(Promise promise) {
    // disconnectBT does not clear btDevice, so this reports the last device chosen by connectBT,
    // not a live connection.
    if (btDevice != null) {
      promise.resolve(btDevice.getAddress());
    } else {
      promise.resolve("");
    }
  }

  @ReactMethod
  private void openGP(Promise promise) {
    final String appPackageName = context.getPackageName();
    try {
      // The market: URI opens the Play Store app. When no activity handles it, the web URL is
      // tried instead. FLAG_ACTIVITY_NEW_TASK is needed because the context here is not an
      // Activity.
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (ActivityNotFoundException anfe) {
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
    promise.resolve("");
  }

  @ReactMethod
  public void gpUpdate(Promise promise) {
    // Stored in a field read by both listeners, so a second call before the first task completes
    // sends both results to the newer promise.
    this.updatePromise = promise;
    AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this.context);
    Task<AppUpdateInfo> task = appUpdateManager.getAppUpdateInfo();

    task.addOnFailureListener(e -> updatePromise.resolve(" onfailure " + e.toString()));

    task.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
      @Override
      public void onSuccess(AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
          // Chooses an immediate update when Play allows one, otherwise a flexible one.
          boolean isBlocking = appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE);

          try {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, isBlocking ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE, getCurrentActivity(), MY_REQUEST_CODE);
            // Resolves as soon as the flow is launched, before the user accepts or cancels it.
            updatePromise.resolve(appUpdateInfo.updateAvailability() + " success");
          } catch (IntentSender.SendIntentException | NullPointerException e) {
            updatePromise.resolve(appUpdateInfo.updateAvailability() + " catch " + e.toString());
          }
        } else {
          updatePromise.resolve(appUpdateInfo.updateAvailability() + " else");
        }
      }
    });
  }

  @Override
  public void onNewIntent(Intent intent) {
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    // Only logs the update flow's result; the promises of gpUpdate and updateCheck were already
    // settled when the flow started.
    if (requestCode == MY_REQUEST_CODE) {
      if (resultCode != Activity.RESULT_OK) {
        Log.v("NUNX", "RESULT not OK");
      } else {
        Log.v("NUNX", "RESULT OK");
      }

    }
  }

  @ReactMethod
  public void updateCheck(Promise promise) {
    appUpdateManager.getAppUpdateInfo().addOnFailureListener(e -> promise.reject("NUNX", "update: " + e)).addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
      @Override
      public void onSuccess(AppUpdateInfo appUpdateInfo) {
        // An update already in progress is resumed as an immediate one.
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
          try {
            // Like gpUpdate, looks up the current activity at call time.
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, getCurrentActivity(), MY_REQUEST_CODE);
          } catch (IntentSender.SendIntentException e) {
            Log.v("NUNX", "update: " + e);
            promise.reject("NUNX", "update: " + e);
            return;
          }
        }
        promise.resolve("");
      }
    });
  }

  @ReactMethod
  private void playRecordingNew(String data, Promise promise) {
    Log.v("NUNX", "In play recording");
    playData = data;
    playPromise = promise;
    Log.v("NUNX", scoState + "");
    if (scoState == ScoState.STOPPED) {
      Log.v("NUNX", "trying to play");
      play();
    } else {
      Log.v("NUNX", "stopping sco");
      stopSCO();
      scoPlayWhenDisconnected = true;
    }

  }

  /**
   * Decodes playData into translationFileName, then prepares the player synchronously and starts
   * it. playPromise resolves on completion or rejects on any failure along the way.
   */
  private void play() {
    Log.v("NUNX", "In play");
    if (player != null) {
      Log.v("NUNX", "Releasing player");
      player.stop();
      player.release();
      player = null;
    }
    try {
      // Invalid base64 throws IllegalArgumentException, a RuntimeException, which lands in the
      // catch below and rejects.
      byte[] decoded = Base64.decode(playData, Base64.DEFAULT);
      File translationFile = new File(translationFileName);
      // Append is false, so the file is truncated and holds only this clip.
      FileOutputStream fos = new FileOutputStream(translationFile, false);
      fos.write(decoded);
      fos.close();
      player = new MediaPlayer();
      player.setDataSource(translationFileName);
      player.prepare();
      Log.v("NUNX", "Starting");
      player.start();
      // The listener is attached after start(); it resolves whichever promise playPromise holds
      // when playback ends.
      player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          Log.v("NUNX", "done");
          playPromise.resolve("");
        }
      });
    } catch (RuntimeException | IOException ex) {
      Log.v("NUNX", "runtime, io");
      ex.printStackTrace();
      // A player that failed is released too, so the next playback does not stop it.
      if (player != null) {
        player.release();
        player = null;
      }
      playPromise.reject(LOG_TAG, "prepare() failed");
    }
  }

  @ReactMethod
  private void checkBle(Promise promise) {
    promise.resolve(this.context.getPackageManager().
            hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
  }

  @ReactMethod
  private void startRecordingOld(Promise promise) {
    recordingPromise = promise;
    // If SCO is STARTING, startSCO() returns without a new request and recording begins on the
    // pending CONNECTED broadcast.
    if (scoState == ScoState.STARTED) {
      record();
    } else {
      startSCO();
      scoRecordWhenConnected = true;
    }
  }

  private void record() {
    // Only one recording at a time; an existing recorder is left running and the new request is
    // rejected.
    if (recorder != null) {
      recordingPromise.reject(LOG_TAG, "recorder already running");
      return;
    }
    try {
      recorder = new MediaRecorder();
      // Opening and closing a PrintWriter truncates the file, so no bytes from a previous
      // recording remain.
      PrintWriter writer = new PrintWriter(fileName);
      writer.close();
      // MediaRecorder needs the source set before the output format, and the format before the
      // encoder and prepare().
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      // 8000 Hz mono at 12200 bit/s matches AMR narrowband's highest bit rate, which suits an SCO
      // voice link.
      recorder.setAudioSamplingRate(8000);
      recorder.setAudioChannels(1);
      recorder.setAudioEncodingBitRate(12200);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
      recorder.setOutputFile(fileName);
      recorder.prepare();
      recorder.start();
      recordingPromise.resolve("");
    } catch (RuntimeException | IOException e) {
      e.printStackTrace();
      // A failed start also releases the recorder and SCO, so the next recording can start and the
      // route is not left open with nothing recording.
      if (recorder != null) {
        recorder.release();
        recorder = null;
      }
      stopSCO();
      recordingPromise.reject(LOG_TAG, "RuntimeException or IOException in record()");
    }
  }

  /**
   * The guard keeps repeated start requests from calling startBluetoothSco again while one is
   * pending or active.
   */
  private void startSCO() {
    if (scoState == ScoState.STARTING || scoState == ScoState.STARTED) {
      return;
    }
    scoState = ScoState.STARTING;
    audioManager.startBluetoothSco();
  }

  /**
   * Mirrors startSCO: one stop request at a time, and none when already stopped.
   */
  private void stopSCO() {
    if (scoState == ScoState.STOPPING || scoState == ScoState.STOPPED) {
      return;
    }
    scoState = ScoState.STOPPING;
    audioManager.stopBluetoothSco();
  }

  @ReactMethod
  private void stopPlaying(Promise promise) {
    // release() also ends playback; the completion listener is not called for a released player.
    if (player != null) {
      player.release();
      player = null;
    }
    promise.resolve("");
  }

  @ReactMethod
  private void forceStopRecording(Promise promise) {
    if (recorder != null) {
      recorder.release();
      recorder = null;
    }
    promise.resolve("");
  }


  @ReactMethod
  private void stopRecordingOld(Promise promise) {
    if (recorder == null) {
      promise.resolve("");
    } else {
      try {
        // stop() throws a RuntimeException when no valid audio was captured, for example right
        // after start(); the recorder is then released and "" returned.
        recorder.stop();
        recorder.release();
        recorder = null;
      } catch (RuntimeException e) {
        e.printStackTrace();
        recorder.release();
        recorder = null;
        promise.resolve("");
        return;
      }

      try {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(fileName));
        byte[] buffer = new byte[1024];
        int bytesRead;

        while (true) {
          bytesRead = inputStream.read(buffer);
          // read() returns -1 at end of file, which ends the loop.
          if (bytesRead <= 0) {
            break;
          }
          outputStream.write(buffer, 0, bytesRead);
        }
        inputStream.close();

        // Base64.DEFAULT wraps lines every 76 characters; removing CR and LF gives one continuous
        // string.
        String encoded = new String(Base64.encode(outputStream.toByteArray(), Base64.DEFAULT)).replace("\n", "").replace("\r", "");
        outputStream.flush();
        promise.resolve(encoded);
      } catch (RuntimeException | IOException e) {
        e.printStackTrace();
        promise.resolve("");
      }
    }
  }

  @ReactMethod
  private void populateDeviceList(Promise promise) {
    // The promise is kept in a field and settled when discovery finishes, by the discovery
    // callback's onDiscoveryFinished().
    this.populateDeviceList = promise;
    if (bluetooth == null) {
      bluetooth = new Bluetooth(context);
      bluetooth.setDiscoveryCallback(discoveryCallback);
      bluetooth.setDeviceCallback(deviceCallback);
      bluetooth.setBluetoothCallback(bluetoothCallback);
      bluetooth.onStart();
      if (bluetooth == null) {
        promise.reject(LOG_TAG, "bluetooth null");
      }

    }
    try {
      // When Bluetooth is off, scanning starts now and, through forceEnable, once more when the
      // adapter reports it is on.
      if (bluetooth.isEnabled()) {
        bluetooth.startScanning();
      } else {
        forceEnable = true;
        // enable() runs asynchronously, so the scan started just after it may run while the
        // adapter is still off; the forceEnable scan in onBluetoothOn covers that case.
        bluetooth.enable();
        bluetooth.startScanning();
      }

    } catch (NullPointerException npe) {
      Log.v(LOG_TAG, npe.toString());
      promise.reject(LOG_TAG, "bluetooth null 2");

    }
  }

  // BBZ is the initial state; the names are reported to JS by scoState()
  enum ScoState {STARTED, STARTING, STOPPING, STOPPED, BBZ};

}
