package collection;

import java.util.LinkedHashSet;

/** A set without duplicates that keeps insertion order. */
public final class CompactSet<E> extends LinkedHashSet<E> {
  public CompactSet(int capacity) {
    super(capacity);
  }
}
