// Stands in for React Native: the promise that the JS bridge hands to a module method. It keeps how
// it settled and, like the bridge's callbacks, throws when settled a second time.
package com.facebook.react.bridge;

public class Promise {

  private boolean settled;
  private Object value;
  private String code;
  private String message;

  public synchronized void resolve(Object value) {
    settle();
    this.value = value;
  }

  public synchronized void reject(String code, String message) {
    settle();
    this.code = code;
    this.message = message;
  }

  public void reject(String code, Throwable throwable) {
    reject(code, throwable.getMessage());
  }

  private void settle() {
    if (settled) {
      throw new RuntimeException("Illegal callback invocation: a promise settles only once");
    }
    settled = true;
  }

  public synchronized boolean isSettled() {
    return settled;
  }

  public Object getValue() {
    return value;
  }

  public String getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    if (!isSettled()) {
      return "pending";
    }
    return code == null ? "resolved " + value : "rejected " + code + ": " + message;
  }
}
