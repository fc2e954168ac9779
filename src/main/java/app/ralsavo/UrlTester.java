/*
 * Checks whether a sing-box config can reach the network by starting a short-lived libbox service
 * from it and timing an HTTP request through a local SOCKS inbound. runUrlTest first sets up
 * libbox once, then takes a port from a shared rotating counter, rewrites the config around that
 * port, starts the service, calls probeViaSocks and closes the service. It returns a latency of at
 * least 1 ms on success, -1 when the probe fails, and Integer.MIN_VALUE when setup, config
 * rewriting or service start fails.
 */
package app.ralsavo;

import android.content.Context;
import android.util.Log;

import go.Seq;

import io.nekohasekai.libbox.BoxService;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.SetupOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlinx.coroutines.sync.Semaphore;
import kotlinx.coroutines.sync.SemaphoreKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a throwaway sing-box instance in-process with a SOCKS inbound and
 * probes through it with a plain HTTP request.
 */
public final class UrlTester {
  /**
   * Set only after Libbox.setup succeeds, so a failed setup is tried again on the next call.
   */
  public static boolean initialized;
  public static final Object portLock = new Object();
  public static int nextPort = 12080;
  public static final Semaphore semaphore = SemaphoreKt.Semaphore(1, 0);
  public static final Lazy<PlatformInterfaceImpl> platformLazy = LazyKt.lazy(PlatformInterfaceImpl::new);
  public static final int runUrlTest(Context context, String configJson, int timeoutMs) {
    if (!initialized) {
      try {
        Seq.setContext(context.getApplicationContext());
        File baseDir = context.getFilesDir();
        File workDir = context.getExternalFilesDir(null);
        if (workDir == null) workDir = baseDir;
        File tempDir = context.getCacheDir();
        SetupOptions so = new SetupOptions();
        so.setBasePath(baseDir.getPath());
        so.setWorkingPath(workDir.getPath());
        so.setTempPath(tempDir.getPath());
        so.setFixAndroidStack(false);
        Libbox.setLocale("en_US");
        Libbox.setup(so);
        initialized = true;
        Log.d("RalsaVoUrlTest", "Libbox initialized for URL test");
      } catch (Exception e) {
        Log.e("RalsaVoUrlTest", "Failed to initialize Libbox", e);
      }
    }
    if (!initialized) return Integer.MIN_VALUE;
    // each test gets its own port, wrapping back to 12080 after 12999
    int port;
    // Example: with nextPort at 12999 this call takes 12999, the counter reaches 13000 and is
    // reset, and the next call gets 12080; 920 ports cycle in all.
    synchronized (portLock) {
      port = nextPort;
      nextPort++;
      if (nextPort > 12999) nextPort = 12080;
    }
    String urlTestConfig = null;
    try {
      JSONObject json = new JSONObject(configJson);
      JSONArray inbounds = new JSONArray();
      // Any inbounds in the given config are replaced by this single loopback SOCKS listener,
      // which the probe connects to.
      inbounds.put(new JSONObject()
          .put("type", "socks")
          .put("tag", "socks-in")
          .put("listen", "127.0.0.1")
          .put("listen_port", port));
      json.put("inbounds", inbounds);
      // These interface-binding keys are removed when a route object exists; the platform given to
      // newService supplies no interfaces and ignores interface control.
      JSONObject route = json.optJSONObject("route");
      if (route != null) {
        route.remove("auto_detect_interface");
        route.remove("default_interface");
      }
      // Any existing log and experimental sections are overwritten: logging drops to warn with
      // timestamps, and the cache file is disabled.
      json.put("log", new JSONObject().put("level", "warn").put("timestamp", true));
      json.put("experimental", new JSONObject()
          .put("cache_file", new JSONObject().put("enabled", false)));
      urlTestConfig = json.toString();
    } catch (Exception e) {
      Log.e("RalsaVoUrlTest", "buildUrlTestConfig failed: " + e.getMessage());
    }
    if (urlTestConfig == null) return Integer.MIN_VALUE;
    BoxService service = null;
    try {
      service = Libbox.newService(urlTestConfig, platformLazy.getValue());
      service.start();
    } catch (Exception e) {
      Log.e("RalsaVoUrlTest", "urlTest newService/start failed: " + e.getMessage());
      // service is still null when newService itself threw, so close is only tried when start
      // failed.
      if (service != null) {
        try {
          service.close();
        } catch (Exception ignored) {
        }
      }
      try {
        Thread.sleep(200);
      } catch (Exception ignored) {
      }
      return Integer.MIN_VALUE;
    }
    try {
      // let the inbound/outbounds settle, then probe through the proxy
      Thread.sleep(150);
      // On success the sleeps add 400 ms (150 before the probe, 250 after close) to each call, but
      // the returned latency covers only the probe.
      return probeViaSocks(port, timeoutMs);
    } catch (Exception e) {
      Log.e("RalsaVoUrlTest", "urlTest probe error: " + e.getMessage());
      return -1;
    } finally {
      try {
        service.close();
      } catch (Exception e) {
      }
      // pause after closing the instance
      try {
        Thread.sleep(250);
      } catch (Exception ignored) {
      }
    }
  }
  /**
   * Tries the hosts in order, and the first one that answers with a status line wins; if both
   * fail, the result is -1. timeoutMs bounds the connect and each blocking read separately, and 0
   * means no limit for either.
   */
  public static int probeViaSocks(int port, int timeoutMs) {
    // HTTP GET over the SOCKS inbound; a reply starting with an HTTP status
    // line counts as success
    for (final String host : Arrays.asList("1.1.1.1", "1.0.0.1")) {
      Socket socket = null;
      try {
        Proxy proxy = new Proxy(Proxy.Type.SOCKS,
            new InetSocketAddress("127.0.0.1", port));
        socket = new Socket(proxy);
        long t0 = System.currentTimeMillis();
        // The timer starts before connect, so the latency includes the SOCKS handshake, the
        // connect and the wait for the first reply line.
        socket.connect(new InetSocketAddress(host, 80), timeoutMs);
        socket.setSoTimeout(timeoutMs);
        String req = "GET / HTTP/1.1\r\nHost: " + host
            + "\r\nUser-Agent: hc\r\nConnection: close\r\n\r\n";
        OutputStream os = socket.getOutputStream();
        os.write(req.getBytes(StandardCharsets.UTF_8));
        os.flush();
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8), 8192);
        String statusLine = reader.readLine();
        int latency = (int) (System.currentTimeMillis() - t0);
        if (statusLine != null && statusLine.startsWith("HTTP/")) {
          Log.d("RalsaVoUrlTest",
              "Hysteria probe ok via socks " + port + " -> " + host + ":80 ("
                  + statusLine.trim() + ") " + latency + "ms");
          // A reply within the same millisecond measures 0; raising it to 1 keeps every success
          // positive and apart from the -1 failure value.
          return latency > 0 ? latency : 1;
        }
        Log.d("RalsaVoUrlTest",
            "Hysteria probe via socks " + port + " -> " + host + ":80 bad reply: " + statusLine);
      } catch (Exception e) {
        Log.d("RalsaVoUrlTest",
            "Hysteria probe via socks " + port + " -> " + host + ":80 failed: " + e.getMessage());
      } finally {
        if (socket != null) {
          try {
            socket.close();
          } catch (Exception ignored) {
          }
        }
      }
    }
    return -1;
  }
}
