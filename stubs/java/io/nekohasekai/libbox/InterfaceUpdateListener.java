/* Stand-in for sing-box's libbox (io.nekohasekai.libbox), which no registry here serves: see README. */
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
  void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive,
      boolean isConstrained);
}
