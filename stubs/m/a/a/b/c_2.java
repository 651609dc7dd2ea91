// Replaces a third-party Bluetooth library: what the helper tells of discovery and bonding.
package m.a.a.b;

import android.bluetooth.BluetoothDevice;

public interface c_2 {

  /** Discovery started. */
  void b();

  /** A device was found. */
  void c(BluetoothDevice device);

  /** Discovery finished. */
  void a();

  /** A device was paired. */
  void a(BluetoothDevice device);

  /** A device was unpaired. */
  void b(BluetoothDevice device);

  void a(int error);
}
