/* Stand-in for sing-box's libbox (io.nekohasekai.libbox), which no registry here serves: see README. */
package io.nekohasekai.libbox;

public final class StringBox {
  public final String value;
  StringBox(String value) {
    this.value = value;
  }
}
