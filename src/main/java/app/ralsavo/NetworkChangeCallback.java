/*
 * Relays Android network events to the tunnel service. A newly available network or a
 * link-property change is reported as is. When a network is lost, the first remaining non-VPN
 * network with internet capability is reported in its place. Every report goes through
 * reportInterfaceFromNetwork with the same listener.
 */
package app.ralsavo;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import io.nekohasekai.libbox.InterfaceUpdateListener;

import me.evdevel.app.RalsaVoTunnelService;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
  public final RalsaVoTunnelService service;
  public final InterfaceUpdateListener listener;
  public final ConnectivityManager connectivityManager;
  public NetworkChangeCallback(RalsaVoTunnelService service, InterfaceUpdateListener listener,
      ConnectivityManager connectivityManager) {
    super();
    this.service = service;
    this.listener = listener;
    this.connectivityManager = connectivityManager;
  }
  @Override public void onAvailable(Network network) {
    Log.d("RalsaVoTunnelService", "NetworkCallback.onAvailable: " + network);
    service.reportInterfaceFromNetwork(network, listener);
  }
  /**
   * The lost network itself is never reported; if no candidate matches, or the lookup throws,
   * nothing is reported for this loss.
   */
  @Override public void onLost(Network network) {
    Log.d("RalsaVoTunnelService", "NetworkCallback.onLost: " + network);
    try {
      // report the first remaining network that has internet access and is not a VPN
      for (final Network net : connectivityManager.getAllNetworks()) {
        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(net);
        // A null capabilities result is skipped rather than dereferenced, and excluding the VPN
        // transport keeps a VPN network from being picked as the replacement.
        if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
          service.reportInterfaceFromNetwork(net, listener);
          // Returning on the first match means at most one network is reported per loss, in the
          // order getAllNetworks lists them.
          return;
        }
      }
    } catch (Exception e) {
      Log.e("RalsaVoTunnelService", "Error finding replacement network", e);
    }
  }
  @Override public void onLinkPropertiesChanged(Network network,
      LinkProperties linkProperties) {
    Log.d("RalsaVoTunnelService",
        "NetworkCallback.onLinkPropertiesChanged: " + linkProperties.getInterfaceName());
    service.reportInterfaceFromNetwork(network, listener);
  }
}
