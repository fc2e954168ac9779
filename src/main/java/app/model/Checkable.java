/*
 * Declares an Item subtype whose instances report whether they are checked.
 */
package app.model;

import items.Item;

public interface Checkable extends Item {
  boolean isChecked();
}
