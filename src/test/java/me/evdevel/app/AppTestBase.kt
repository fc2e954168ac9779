/*
 * Base of the Robolectric tests. Before each test it empties LogBuffer and resets
 * RalsaVoTunnelService.running, which are static and so kept from the previous test, then builds a
 * new AppHost. The helpers read the shared log, build tun configs, fake network state and read the
 * tunnel notification.
 */
package me.evdevel.app

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import app.ralsavo.LogBuffer
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Each test starts the app afresh; the app's own static state is cleared too. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var host: AppHost
    val activity get() = host.activity
    val connectivity get() = activity.getSystemService(ConnectivityManager::class.java)!!

    @Before
    fun startApp() {
        // Cleared before AppHost is built, so lines logged while the activity is set up stay
        // visible to the test.
        LogBuffer.entries.clear()
        RalsaVoTunnelService.running = false
        host = AppHost()
    }

    fun logs() = synchronized(LogBuffer::class.java) { LogBuffer.entries.joinToString("\n") }

    /**
     * Example: tunConfig(mtu = 1400) gives one tun inbound with both addresses and mtu 1400, one
     * direct outbound and an empty route.
     */
    fun tunConfig(mtu: Int = 1500, outbound: String = """{"type":"direct"}""", route: String = "{}") =
        """{"inbounds":[{"type":"tun","address":["172.19.0.1/30","fdfe:dcba:9876::1/126"],"mtu":$mtu}],
            "outbounds":[$outbound],"route":$route}"""

    /** Gives ConnectivityManager's network [index] internet, [transports] and interface [name]. */
    fun network(index: Int, name: String, vararg transports: Int): Network {
        // index must lie within allNetworks; the tests use 0 and 1.
        val network = connectivity.allNetworks[index]
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        transports.forEach { shadowOf(capabilities).addTransportType(it) }
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        shadowOf(connectivity).setLinkProperties(network, LinkProperties().apply { interfaceName = name })
        return network
    }

    fun notificationText(): String? {
        val manager = activity.getSystemService(NotificationManager::class.java)!!
        // Id 2 is the notification that g_2.u puts the service in the foreground with.
        return shadowOf(manager).getNotification(2)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    }
}
