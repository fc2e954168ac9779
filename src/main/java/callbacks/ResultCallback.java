package callbacks;

/** Receives the result of an operation. */
public interface ResultCallback {
  void deliver(Object result);
}
