/* Stand-in for sing-box's libbox (io.nekohasekai.libbox), which no registry here serves: see README. */
package io.nekohasekai.libbox;

/** One of the host's network interfaces, as the app lists them. */
public final class NetworkInterface {
  public String name;
  public int mtu;
  public StringIterator addresses;
}
