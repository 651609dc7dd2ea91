// Stands in for the app store's in-app update service: the update manager. It answers that no
// update is available; only a test's own call sets another answer.
package e.e.a.e.a.a;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;

import e.e.a.e.a.e.d_2;

public class b_2 {

  /** 1: no update, 2: update available, 3: update in progress. */
  private int availability = 1;
  private int[] allowedTypes = {};
  private Exception failure;

  /** Test only: the availability and the allowed update types (1 immediate, 0 flexible). */
  public void setUpdate(int availability, int... allowedTypes) {
    this.availability = availability;
    this.allowedTypes = allowedTypes;
  }

  /** Test only: the store fails to answer. */
  public void setFailure(Exception failure) {
    this.failure = failure;
  }

  public d_2<a_2> a() {
    return new d_2<>(failure == null ? new a_2(availability, allowedTypes) : null, failure);
  }

  /** Starts the update flow of that type from the activity, for a result with the request code. */
  public void a(a_2 info, int type, Activity activity, int requestCode) throws IntentSender.SendIntentException {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
    activity.startActivityForResult(intent.putExtra("updateType", type), requestCode);
  }
}
