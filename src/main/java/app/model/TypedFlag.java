package app.model;

import types.TypeTag;

/** A type tag paired with a flag. */
public final class TypedFlag {
  public final TypeTag type;
  public final boolean enabled;
  /**
   * Immutable pair: both fields are final and assigned only here.
   */
  public TypedFlag(TypeTag type, boolean enabled) {
    this.type = type;
    this.enabled = enabled;
  }
}
