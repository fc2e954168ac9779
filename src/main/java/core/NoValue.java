package core;

/** The single value of a computation that returns nothing. */
public final class NoValue {
  public static final NoValue INSTANCE = new NoValue();
  private NoValue() {
  }
}
