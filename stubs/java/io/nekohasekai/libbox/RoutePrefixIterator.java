/* Stand-in for sing-box's libbox (io.nekohasekai.libbox), which no registry here serves: see README. */
package io.nekohasekai.libbox;

import java.util.Iterator;

public final class RoutePrefixIterator {
  private final Iterator<RoutePrefix> iterator;
  RoutePrefixIterator(Iterator<RoutePrefix> iterator) {
    this.iterator = iterator;
  }
  public boolean hasNext() {
    return iterator.hasNext();
  }
  public RoutePrefix next() {
    return iterator.next();
  }
}
