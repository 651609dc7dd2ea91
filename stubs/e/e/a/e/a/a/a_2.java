// Stands in for the app store's in-app update service: what it tells of an update.
package e.e.a.e.a.a;

public class a_2 {

  private final int availability;
  private final int[] allowedTypes;

  a_2(int availability, int[] allowedTypes) {
    this.availability = availability;
    this.allowedTypes = allowedTypes;
  }

  /** 1: no update, 2: update available, 3: update in progress. */
  public int a() {
    return availability;
  }

  /** Whether an update of that type (1 immediate, 0 flexible) is allowed. */
  public boolean b(int type) {
    for (int allowed : allowedTypes) {
      if (allowed == type) {
        return true;
      }
    }
    return false;
  }
}
