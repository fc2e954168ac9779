/* Stand-in for sing-box's libbox (io.nekohasekai.libbox), which no registry here serves: see README. */
package io.nekohasekai.libbox;

import java.util.List;

/** What the app needs to build the tun device of a "tun" inbound. */
public final class TunOptions {
  /**
   * Only mtu, addresses and DNS are carried; libbox's also gives routes and per-app package lists.
   */
  private final int mtu;
  private final List<RoutePrefix> inet4Address;
  private final List<RoutePrefix> inet6Address;
  private final StringBox dnsServerAddress;
  TunOptions(int mtu, List<RoutePrefix> inet4Address, List<RoutePrefix> inet6Address,
      String dnsServerAddress) {
    this.mtu = mtu;
    this.inet4Address = inet4Address;
    this.inet6Address = inet6Address;
    this.dnsServerAddress = dnsServerAddress == null ? null : new StringBox(dnsServerAddress);
  }
  public int getMtu() {
    return mtu;
  }
  public RoutePrefixIterator getInet4Address() {
    return new RoutePrefixIterator(inet4Address.iterator());
  }
  public RoutePrefixIterator getInet6Address() {
    return new RoutePrefixIterator(inet6Address.iterator());
  }
  public StringBox getDnsServerAddress() {
    return dnsServerAddress;
  }
}
