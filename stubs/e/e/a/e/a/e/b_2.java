// Stands in for the app store's in-app update service: a task's success listener.
package e.e.a.e.a.e;

public interface b_2<T> {

  void onSuccess(T result);
}
