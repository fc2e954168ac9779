/* Stand-in for sing-box's libbox (io.nekohasekai.libbox), which no registry here serves: see README. */
package io.nekohasekai.libbox;

/** What the engine asks of the app that hosts it. */
public interface PlatformInterface {
  boolean usePlatformAutoDetectInterfaceControl();
  void autoDetectInterfaceControl(int fd);
  int openTun(TunOptions options);
  void writeLog(String message);
  boolean useProcFS();
  int findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
      String destinationAddress, int destinationPort);
  String packageNameByUid(int uid);
  int uidByPackageName(String packageName);
  void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);
  void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);
  NetworkInterfaceIterator getInterfaces();
  boolean underNetworkExtension();
  boolean includeAllNetworks();
  void clearDNSCache();
  WIFIState readWIFIState();
  StringIterator systemCertificates();
  LocalDNSTransport localDNSTransport();
  void sendNotification(Notification notification);
}
