// Replaces a third-party Bluetooth library: what the helper tells of the connected device.
package m.a.a.b;

import android.bluetooth.BluetoothDevice;

public interface b_2 {

  /** Connected. */
  void a(BluetoothDevice device);

  /** The connection could not be made. */
  void a(BluetoothDevice device, String message);

  /** The connection was lost. */
  void b(BluetoothDevice device, String message);

  /** A line that the device sent. */
  void onMessage(String message);

  void a(int error);
}
