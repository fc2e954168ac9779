/*
 * Wraps a String in a Value subclass through a final public field.
 */
package app.model;

import values.Value;

public final class StringValue extends Value {
  public final String value;
  public StringValue(String value) {
    super();
    this.value = value;
  }
}
