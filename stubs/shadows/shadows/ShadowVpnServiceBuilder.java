/* Stand-in for Android's VpnService.Builder under Robolectric, which can't run it (its String
 * overloads call an Android-only InetAddress method, and establish() has no VPN to reach): see README.
 * It keeps what the app sets, for a test to read, and establish() hands back a real descriptor. */
package shadows;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
  private static ShadowVpnServiceBuilder lastEstablished;
  @RealObject private VpnService.Builder realBuilder;
  public String session;
  public int mtu;
  public final List<String> addresses = new ArrayList<>();
  public final List<String> routes = new ArrayList<>();
  public final List<String> dnsServers = new ArrayList<>();
  public final Set<String> allowedApplications = new LinkedHashSet<>();
  public final Set<String> disallowedApplications = new LinkedHashSet<>();

  /** The builder whose establish() last handed out a descriptor, or null. */
  public static ShadowVpnServiceBuilder lastEstablished() {
    return lastEstablished;
  }

  @Resetter
  public static void reset() {
    lastEstablished = null;
  }

  private VpnService service() {
    return ReflectionHelpers.getField(realBuilder, "this$0");
  }

  @Implementation
  protected VpnService.Builder setSession(String session) {
    this.session = session;
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder setMtu(int mtu) {
    // Any value is kept here, while Android's setMtu throws IllegalArgumentException when mtu is
    // zero or negative.
    this.mtu = mtu;
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) {
    // No check is made here, while Android's addAddress throws IllegalArgumentException on an
    // invalid address or prefix length.
    addresses.add(address + "/" + prefixLength);
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) {
    // Kept as given, while Android's addRoute throws IllegalArgumentException on a bad address or
    // prefix, such as bits set past the prefix length.
    routes.add(address + "/" + prefixLength);
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) {
    dnsServers.add(address);
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addAllowedApplication(String packageName)
      throws PackageManager.NameNotFoundException {
    return addApplication(packageName, allowedApplications, disallowedApplications, "addDisallowedApplication");
  }

  @Implementation
  protected VpnService.Builder addDisallowedApplication(String packageName)
      throws PackageManager.NameNotFoundException {
    return addApplication(packageName, disallowedApplications, allowedApplications, "addAllowedApplication");
  }

  /** As on Android: an unknown package throws, and allowed and disallowed apps don't mix. */
  private VpnService.Builder addApplication(String packageName, Set<String> into, Set<String> other,
      String otherCall) throws PackageManager.NameNotFoundException {
    if (!other.isEmpty()) throw new UnsupportedOperationException(otherCall + " is called");
    service().getPackageManager().getApplicationInfo(packageName, 0);
    into.add(packageName);
    return realBuilder;
  }

  /** Null without VPN consent, as on Android; else a descriptor of a fresh file for the tunnel. */
  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    if (VpnService.prepare(service()) != null) return null;
    File tun = File.createTempFile("tun", null, service().getCacheDir());
    lastEstablished = this;
    return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
  }
}
