// Stands in for the app store's in-app update service: a task, finished when it is made, whose
// listeners run with its outcome as they are added.
package e.e.a.e.a.e;

public class d_2<T> {

  private final T result;
  private final Exception failure;

  public d_2(T result, Exception failure) {
    this.result = result;
    this.failure = failure;
  }

  public d_2<T> a(a_2 listener) {
    if (failure != null) {
      listener.onFailure(failure);
    }
    return this;
  }

  public d_2<T> a(b_2<? super T> listener) {
    if (failure == null) {
      listener.onSuccess(result);
    }
    return this;
  }
}
