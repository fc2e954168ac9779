/*
 * Forwards libbox's StringIterator calls to a wrapped Java iterator of strings; holding no
 * position itself, it walks the source once and moves it along.
 */
package adapters;

import io.nekohasekai.libbox.StringIterator;

import java.util.Iterator;

/** libbox's StringIterator over a Kotlin iterator. */
public final class StringIteratorAdapter implements StringIterator {
  private final Iterator<String> iterator;
  public StringIteratorAdapter(Iterator<String> iterator) {
    this.iterator = iterator;
  }
  @Override public boolean hasNext() {
    return iterator.hasNext();
  }
  @Override public String next() {
    return iterator.next();
  }
}
