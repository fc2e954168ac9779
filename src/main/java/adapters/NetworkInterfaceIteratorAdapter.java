/*
 * Hands libbox a one-pass view of a Java iterator of network interfaces. Both methods forward
 * straight to the wrapped iterator, so the adapter keeps no state and advancing it advances the
 * source.
 */
package adapters;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;

import java.util.Iterator;

/** libbox's NetworkInterfaceIterator over a Kotlin iterator. */
public final class NetworkInterfaceIteratorAdapter implements NetworkInterfaceIterator {
  private final Iterator<NetworkInterface> iterator;
  public NetworkInterfaceIteratorAdapter(Iterator<NetworkInterface> iterator) {
    this.iterator = iterator;
  }
  @Override public boolean hasNext() {
    return iterator.hasNext();
  }
  @Override public NetworkInterface next() {
    return iterator.next();
  }
}
