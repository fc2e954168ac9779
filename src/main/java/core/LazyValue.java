package core;

import java.util.function.Supplier;

/** A value created by its initializer on first use, once, then shared. */
public final class LazyValue {
  private Supplier<?> initializer;
  private volatile Object value;
  public LazyValue(Supplier<?> initializer) {
    this.initializer = initializer;
  }
  public Object getValue() {
    Object current = value;
    if (current != null) return current;
    synchronized (this) {
      if (value == null) {
        value = initializer.get();
        initializer = null;
      }
      return value;
    }
  }
}
