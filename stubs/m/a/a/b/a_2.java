// Replaces a third-party Bluetooth library: what the helper tells of the adapter's state.
package m.a.a.b;

public interface a_2 {

  /** Turning on. */
  void a();

  /** Off. */
  void b();

  /** On. */
  void c();

  /** Turning off. */
  void d();
}
