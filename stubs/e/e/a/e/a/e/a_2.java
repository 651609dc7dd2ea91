// Stands in for the app store's in-app update service: a task's failure listener.
package e.e.a.e.a.e;

public interface a_2 {

  void onFailure(Exception e);
}
