/*
 * Drives RalsaVoTunnelService through the singbox channel and reads the result from
 * ShadowVpnServiceBuilder.lastEstablished, the logs and the notification. It covers building the
 * VPN from the config, restart, failure, stop, revoke, refused consent, split tunnelling and the
 * interface monitor.
 */
package me.evdevel.app

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import shadows.ShadowVpnServiceBuilder
import java.net.InetAddress
import java.net.ServerSocket

class TunnelTest : AppTestBase() {

    private fun start(config: String) = host.call("singbox", "start", mapOf("config" to config))

    private fun built() = ShadowVpnServiceBuilder.lastEstablished()

    @Test
    fun startBuildsTheVpnFromTheConfigAndConnects() {
        network(1, "wlan0")
        // Even with auto_detect_interface false, the log must show default_interface=wlan0
        // injected, taken from network 1 as set above.
        assertEquals(true, start(tunConfig(mtu = 1400, route = """{"auto_detect_interface":false}""")).value)

        assertEquals(1400, built().mtu)
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), built().addresses)
        assertEquals(listOf("0.0.0.0/0", "::/0"), built().routes)
        assertEquals(listOf("172.19.0.1"), built().dnsServers)
        assertTrue(logs().contains("Injected default_interface=wlan0"))
        assertEquals("Connected", notificationText())
        assertEquals(true, host.call("singbox", "isServiceRunning").value)
    }

    @Test
    fun aSecondStartReplacesTheRunningService() {
        network(1, "wlan0")
        start(tunConfig(mtu = 1400, route = """{"auto_detect_interface":true}"""))
        val service = host.service(RalsaVoTunnelService::class.java)
        // AppHost hands this start to the same instance, which replaces its libbox service: mtu
        // 1280 wins, and the default interface is logged once per start, twice in all.
        start(tunConfig(mtu = 1280, route = """{"auto_detect_interface":true}"""))
        assertEquals(1280, built().mtu)
        assertTrue(logs().contains("replacing existing libbox service"))
        assertEquals(2, logs().lines().count { "default interface: wlan0" in it })
        assertTrue(service === host.service(RalsaVoTunnelService::class.java) && RalsaVoTunnelService.isRunning())
    }

    @Test
    fun aLibboxFailureShowsTheErrorAndLeavesItStopped() {
        // Built without AppHost, so onStartCommand is called by hand; prepare returning null marks
        // consent as given.
        ShadowVpnService.setPrepareResult(null)
        val service = Robolectric.buildService(RalsaVoTunnelService::class.java).create().get()
        // libbox is expected to fail on this outbound; the notification then starts with Error:
        // and the service stops itself.
        val config = tunConfig(outbound = """{"type":"hysteria2","server":"127.0.0.1"}""")
        service.onStartCommand(Intent("START").putExtra("config", config), 0, 1)
        assertTrue(notificationText()!!.startsWith("Error: "))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(RalsaVoTunnelService.isRunning())

        // free was just released; busy stays bound during the second start, so that start's second
        // socks inbound cannot listen.
        val free = ServerSocket(0).use { it.localPort }
        ServerSocket(0).use { busy ->
            val socks = """{"inbounds":[{"type":"socks","listen_port":$free},{"type":"socks","listen_port":${busy.localPort}}]}"""
            service.onStartCommand(Intent("START").putExtra("config", socks), 0, 2)
        }
        // Binding free again proves the failed start let go of its first inbound's port; were it
        // still held, this would throw.
        ServerSocket(free, 1, InetAddress.getLoopbackAddress()).close()
    }

    @Test
    fun stopAnswersOnceTheServiceStopped() {
        start(tunConfig())
        assertEquals(true, host.call("singbox", "stop").value)
        assertFalse(RalsaVoTunnelService.isRunning())
        assertNull(host.service(RalsaVoTunnelService::class.java))
    }

    @Test
    fun revokingTheVpnStopsTheTunnel() {
        start(tunConfig())
        host.service(RalsaVoTunnelService::class.java)!!.onRevoke()
        assertEquals(false, host.call("singbox", "isServiceRunning").value)
    }

    @Test
    fun refusedConsentAnswersAnErrorAndStartsNothing() {
        host.grantConsent = false
        assertEquals("PERMISSION_DENIED", start(tunConfig()).error)
        // Refusal gives PERMISSION_DENIED on both channels, starts no tunnel service and leaves no
        // parked reply.
        assertEquals("PERMISSION_DENIED", host.call("wireguard", "start", mapOf("config" to "c")).error)
        assertNull(host.service(RalsaVoTunnelService::class.java))
        assertNull(activity.pendingRalsaVoResult)
    }

    @Test
    fun splitTunnelFollowsTheFlutterPreferencesAndKeepsTheAppOutside() {
        for (name in listOf("com.a", "com.b")) {
            shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name }
            })
        }
        val self = activity.packageName
        val prefs = activity.getSharedPreferences("FlutterSharedPreferences", 0)
        fun startWith(mode: String, apps: String) {
            // Keys carry the flutter. prefix used by Flutter's shared_preferences store; commit
            // writes at once, so the next start reads them.
            prefs.edit().putString("flutter.split_tunnel_mode", mode).putString("flutter.split_tunnel_apps_csv", apps).commit()
            start(tunConfig())
        }
        // Entries are trimmed, and the blank one, the uninstalled com.missing and the app itself
        // are dropped, leaving only com.a allowed.
        startWith("include", "com.a, ,com.missing,$self")
        assertEquals(setOf("com.a"), built().allowedApplications)
        assertEquals(emptySet<String>(), built().disallowedApplications)
        // With nothing left to include, only the app itself is excluded.
        startWith("include", "com.missing")
        assertEquals(setOf(self), built().disallowedApplications)
        startWith("exclude", "com.a,com.b,com.missing")
        // exclude lists the app itself beside the installed packages named; off excludes just the
        // app.
        assertEquals(setOf(self, "com.a", "com.b"), built().disallowedApplications)
        startWith("off", "com.a")
        assertEquals(setOf(self), built().disallowedApplications)
    }

    @Test
    fun theInterfaceMonitorReportsEachPhysicalInterfaceOnce() {
        val wifi = network(1, "wlan0")
        start(tunConfig(route = """{"auto_detect_interface":true}"""))
        val callback = shadowOf(connectivity).networkCallbacks.single() as ConnectivityManager.NetworkCallback
        callback.onAvailable(wifi)
        // Trace: wlan0 is reported at start. onAvailable of wlan0 and of VPN tun1 add nothing, nor
        // does the first onLost while network 1 is still wlan0. Once network 1 is renamed ccmni0,
        // the next onLost reports ccmni0.
        callback.onAvailable(network(0, "tun1", NetworkCapabilities.TRANSPORT_VPN))
        callback.onLost(wifi)
        network(1, "ccmni0")
        callback.onLost(wifi)

        val reported = logs().lines().filter { "default interface: " in it }.map { it.substringAfter("default interface: ").substringBefore(" ") }
        assertEquals(listOf("wlan0", "ccmni0"), reported)
        host.call("singbox", "stop")
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
    }
}
