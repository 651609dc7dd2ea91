// Replaces a third-party Bluetooth library: a helper over Android's classic Bluetooth that reports
// the adapter's state, discovery and bonding, and keeps one RFCOMM connection over the serial port
// profile, whose lines it hands on.
package m.a.a;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import m.a.a.b.b_2;
import m.a.a.b.c_2;

public class a_2 {

  /** The serial port profile. */
  private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  private final Context context;
  private final BluetoothAdapter adapter;
  private c_2 discoveryCallback;
  private b_2 deviceCallback;
  private m.a.a.b.a_2 bluetoothCallback;
  private volatile BluetoothSocket socket;

  public a_2(Context context) {
    this.context = context;
    this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
  }

  public void a(c_2 callback) {
    discoveryCallback = callback;
  }

  public void a(b_2 callback) {
    deviceCallback = callback;
  }

  public void a(m.a.a.b.a_2 callback) {
    bluetoothCallback = callback;
  }

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      switch (intent.getAction()) {
        case BluetoothAdapter.ACTION_STATE_CHANGED:
          onStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
          break;
        case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
          discoveryCallback.b();
          break;
        case BluetoothDevice.ACTION_FOUND:
          discoveryCallback.c(device);
          break;
        case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
          discoveryCallback.a();
          break;
        case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
          int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
          int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
          if (state == BluetoothDevice.BOND_BONDED && previousState == BluetoothDevice.BOND_BONDING) {
            discoveryCallback.a(device);
          } else if (state == BluetoothDevice.BOND_NONE && previousState == BluetoothDevice.BOND_BONDED) {
            discoveryCallback.b(device);
          }
          break;
        default:
      }
    }
  };

  private void onStateChanged(int state) {
    switch (state) {
      case BluetoothAdapter.STATE_TURNING_ON:
        bluetoothCallback.a();
        break;
      case BluetoothAdapter.STATE_ON:
        bluetoothCallback.c();
        break;
      case BluetoothAdapter.STATE_TURNING_OFF:
        bluetoothCallback.d();
        break;
      case BluetoothAdapter.STATE_OFF:
        bluetoothCallback.b();
        break;
      default:
    }
  }

  /** Starts listening for the adapter's state, discovery and bonding. */
  public void e() {
    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    filter.addAction(BluetoothDevice.ACTION_FOUND);
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    context.registerReceiver(receiver, filter);
  }

  /** Whether the adapter is on. */
  public boolean d() {
    return adapter.isEnabled();
  }

  /** Turns the adapter on. */
  public void b() {
    adapter.enable();
  }

  /** Starts discovery. */
  public void f() {
    adapter.startDiscovery();
  }

  /** The paired devices. */
  public List<BluetoothDevice> c() {
    return new ArrayList<>(adapter.getBondedDevices());
  }

  /** Connects to the device off the calling thread, then hands on each line that it sends. */
  public void a(BluetoothDevice device) {
    new Thread(() -> connect(device)).start();
  }

  private void connect(BluetoothDevice device) {
    BluetoothSocket connecting = null;
    try {
      connecting = device.createRfcommSocketToServiceRecord(SPP_UUID);
      connecting.connect();
    } catch (IOException e) {
      close(connecting);
      deviceCallback.a(device, e.getMessage());
      return;
    }
    socket = connecting;
    deviceCallback.a(device);
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(connecting.getInputStream()));
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        deviceCallback.onMessage(line);
      }
      deviceCallback.b(device, "end of stream");
    } catch (IOException e) {
      deviceCallback.b(device, e.getMessage());
    }
  }

  /** Drops the connection. */
  public void a() {
    close(socket);
    socket = null;
  }

  /** Connects to the device again, dropping any connection first. */
  public void b(BluetoothDevice device) {
    a();
    a(device);
  }

  private static void close(BluetoothSocket closing) {
    if (closing == null) {
      return;
    }
    try {
      closing.close();
    } catch (IOException e) {
      // Closing a socket that is already gone
    }
  }
}
