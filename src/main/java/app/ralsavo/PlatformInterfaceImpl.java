/*
 * Supplies libbox with a platform whose hooks do no work. Queries return false, -1, an empty
 * string or null, and control and notification calls do nothing. Only writeLog has an effect: it
 * sends libbox messages to the Android debug log under the URL-test tag. UrlTester creates one
 * instance lazily and passes it to each service it starts.
 */
package app.ralsavo;

import android.util.Log;

import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.Notification;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

/** Minimal PlatformInterface for in-process config testing (no tun device). */
public final class PlatformInterfaceImpl implements PlatformInterface {
  @Override public boolean underNetworkExtension() { return false; }
  @Override public boolean includeAllNetworks() { return false; }
  /**
   * Returns -1 in place of a file descriptor, so no tun device is opened; UrlTester gives each
   * config a SOCKS inbound instead.
   */
  @Override public int openTun(TunOptions options) {
    return -1;
  }
  @Override public void writeLog(String message) {
    Log.d("RalsaVoUrlTest", message);
  }
  @Override public boolean useProcFS() { return false; }
  @Override public int findConnectionOwner(int ipProtocol, String sourceAddress,
      int sourcePort, String destinationAddress, int destinationPort) {
    return -1;
  }
  @Override public String packageNameByUid(int uid) { return ""; }
  @Override public int uidByPackageName(String packageName) {
    return -1;
  }
  @Override public boolean usePlatformAutoDetectInterfaceControl() { return false; }
  @Override public void autoDetectInterfaceControl(int fd) {}
  /**
   * The listener is never called, so this platform sends libbox no default-interface updates.
   */
  @Override public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
  }
  @Override public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
  }
  @Override public NetworkInterfaceIterator getInterfaces() { return null; }
  @Override public void clearDNSCache() {}
  @Override public WIFIState readWIFIState() { return null; }
  @Override public StringIterator systemCertificates() { return null; }
  @Override public void sendNotification(Notification notification) {
  }
  @Override public LocalDNSTransport localDNSTransport() { return null; }
}
