/* Stand-in for sing-box's libbox (io.nekohasekai.libbox), which no registry here serves: see README.
 * It serves inbounds "tun" and "socks" (SOCKS5 CONNECT without auth) and outbounds "direct" and
 * "block"; any other type, such as a proxy protocol, is refused by newService. */
package io.nekohasekai.libbox;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** One engine instance built from a config. */
public final class BoxService {
  private static final int DIAL_TIMEOUT_MS = 5000;
  private final JSONObject config;
  private final PlatformInterface platform;
  private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
  private final List<Thread> acceptors = new ArrayList<>();
  private InterfaceUpdateListener monitor;

  BoxService(String configContent, PlatformInterface platform) throws Exception {
    this.config = new JSONObject(configContent);
    this.platform = platform;
    refuseUnknown("inbounds", "tun", "socks");
    refuseUnknown("outbounds", "direct", "block");
  }

  private void refuseUnknown(String key, String... served) throws Exception {
    JSONArray entries = config.optJSONArray(key);
    for (int i = 0; entries != null && i < entries.length(); i++) {
      String type = entries.getJSONObject(i).optString("type");
      if (!List.of(served).contains(type)) {
        throw new Exception(key + "[" + i + "]: type \"" + type + "\" is not supported by this engine");
      }
    }
  }

  public void start() throws Exception {
    JSONArray inbounds = config.optJSONArray("inbounds");
    for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
      JSONObject inbound = inbounds.getJSONObject(i);
      if (inbound.getString("type").equals("tun")) openTun(inbound);
      else listenSocks(inbound);
    }
    JSONObject route = config.optJSONObject("route");
    if (route != null && route.optBoolean("auto_detect_interface")) {
      // Interface changes are only logged here, while sing-box uses the default interface to bind
      // outbound connections.
      monitor = (name, index, expensive, constrained) ->
          platform.writeLog("default interface: " + name + " (index " + index + ")");
      platform.startDefaultInterfaceMonitor(monitor);
    }
  }

  private void openTun(JSONObject inbound) throws Exception {
    List<RoutePrefix> inet4 = new ArrayList<>();
    List<RoutePrefix> inet6 = new ArrayList<>();
    JSONArray addresses = inbound.optJSONArray("address");
    if (addresses == null) addresses = new JSONArray().put(inbound.optString("address"));
    String dns = null;
    for (int i = 0; i < addresses.length(); i++) {
      String[] parts = addresses.getString(i).split("/");
      if (parts[0].isEmpty()) continue;
      RoutePrefix prefix = new RoutePrefix(parts[0], Integer.parseInt(parts[1]));
      (parts[0].contains(":") ? inet6 : inet4).add(prefix);
      if (dns == null) dns = parts[0];
    }
    // The descriptor is only checked and logged; no packets are read from it, while sing-box
    // carries the tun's traffic through its router.
    int fd = platform.openTun(new TunOptions(inbound.optInt("mtu", 9000), inet4, inet6, dns));
    if (fd < 0) throw new Exception("open tun: no file descriptor");
    platform.writeLog("tun opened, fd " + fd);
  }

  private void listenSocks(JSONObject inbound) throws Exception {
    ServerSocket server = new ServerSocket();
    server.bind(new InetSocketAddress(inbound.optString("listen", "127.0.0.1"), inbound.getInt("listen_port")));
    open.add(server);
    platform.writeLog("socks inbound listening on " + server.getLocalSocketAddress());
    Thread acceptor = new Thread(() -> {
      while (!server.isClosed()) {
        try {
          Socket client = server.accept();
          open.add(client);
          new Thread(() -> serveSocks(client)).start();
        } catch (IOException e) {
          if (!server.isClosed()) platform.writeLog("socks accept: " + e.getMessage());
        }
      }
    }, "socks-inbound");
    acceptor.setDaemon(true);
    acceptor.start();
    acceptors.add(acceptor);
  }

  /** One SOCKS5 connection: no-auth greeting, a CONNECT request, then relaying both ways. */
  private void serveSocks(Socket client) {
    Socket upstream = null;
    try {
      DataInputStream in = new DataInputStream(client.getInputStream());
      OutputStream out = client.getOutputStream();
      if (in.readUnsignedByte() != 5) throw new IOException("not a SOCKS5 client");
      in.readFully(new byte[in.readUnsignedByte()]);
      out.write(new byte[] {5, 0});
      byte[] head = new byte[4];
      in.readFully(head);
      String host;
      if (head[3] == 3) {
        byte[] name = new byte[in.readUnsignedByte()];
        in.readFully(name);
        host = new String(name, StandardCharsets.US_ASCII);
      } else {
        byte[] address = new byte[head[3] == 4 ? 16 : 4];
        in.readFully(address);
        host = InetAddress.getByAddress(address).getHostAddress();
      }
      int port = in.readUnsignedShort();
      if (head[1] != 1) {
        reply(out, 7);
        return;
      }
      try {
        upstream = dial(host, port);
      } catch (IOException e) {
        platform.writeLog("dial " + host + ":" + port + " failed: " + e.getMessage());
        reply(out, 5);
        return;
      }
      open.add(upstream);
      reply(out, 0);
      Socket target = upstream;
      Thread upload = new Thread(() -> relay(client, target));
      upload.start();
      relay(target, client);
      upload.join();
    } catch (Exception e) {
      platform.writeLog("socks connection: " + e.getMessage());
    } finally {
      closeQuietly(client);
      if (upstream != null) closeQuietly(upstream);
    }
  }

  /** Dials through the first outbound: "direct" honours override_address and override_port. */
  private Socket dial(String host, int port) throws IOException {
    JSONArray outbounds = config.optJSONArray("outbounds");
    // Every connection goes to the first outbound; route rules and route.final are not consulted,
    // unlike sing-box.
    JSONObject outbound = outbounds == null || outbounds.length() == 0 ? new JSONObject() : outbounds.optJSONObject(0);
    if (outbound.optString("type", "direct").equals("block")) throw new IOException("blocked by outbound");
    String targetHost = outbound.optString("override_address", host);
    int targetPort = outbound.optInt("override_port", port);
    Socket socket = new Socket();
    socket.connect(new InetSocketAddress(targetHost, targetPort), DIAL_TIMEOUT_MS);
    platform.writeLog("connected " + host + ":" + port + " via " + targetHost + ":" + targetPort);
    return socket;
  }

  private static void reply(OutputStream out, int status) throws IOException {
    out.write(new byte[] {5, (byte) status, 0, 1, 0, 0, 0, 0, 0, 0});
    out.flush();
  }

  private static void relay(Socket from, Socket to) {
    byte[] buffer = new byte[8192];
    try {
      InputStream in = from.getInputStream();
      OutputStream out = to.getOutputStream();
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
        out.flush();
      }
      to.shutdownOutput();
    } catch (IOException ignored) {
      // the other side closed
    }
  }

  private void closeQuietly(Closeable closeable) {
    open.remove(closeable);
    try {
      closeable.close();
    } catch (IOException ignored) {
    }
  }

  public void close() throws Exception {
    for (Closeable closeable : open) closeQuietly(closeable);
    // A listening port is free again only once the accept() blocked on it has returned.
    for (Thread acceptor : acceptors) acceptor.join(1000);
    if (monitor != null) platform.closeDefaultInterfaceMonitor(monitor);
    monitor = null;
    platform.writeLog("service closed");
  }
}
