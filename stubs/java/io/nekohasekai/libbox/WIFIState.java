/* Stand-in for sing-box's libbox (io.nekohasekai.libbox), which no registry here serves: see README. */
package io.nekohasekai.libbox;

/** The Wi-Fi network the device is on. */
public final class WIFIState {
}
