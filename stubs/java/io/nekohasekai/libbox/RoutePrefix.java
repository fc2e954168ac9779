/* Stand-in for sing-box's libbox (io.nekohasekai.libbox), which no registry here serves: see README. */
package io.nekohasekai.libbox;

/** An address with its prefix length, such as 172.19.0.1/30. */
public final class RoutePrefix {
  private final String address;
  private final int prefix;
  RoutePrefix(String address, int prefix) {
    this.address = address;
    this.prefix = prefix;
  }
  public String address() {
    return address;
  }
  public int prefix() {
    return prefix;
  }
}
