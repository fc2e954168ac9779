/*
 * Provides a Value subclass with one shared instance exposed through INSTANCE.
 */
package app.model;

import values.Value;

public final class NullSentinel extends Value {
  public static final NullSentinel INSTANCE = new NullSentinel();
}
