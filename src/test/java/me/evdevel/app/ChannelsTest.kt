/*
 * Checks MainActivity's channels end to end through AppHost.call: replies and error codes, plus
 * effects seen through Robolectric shadows such as started activities, LogBuffer lines and the
 * tunnel service state.
 */
package me.evdevel.app

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.NetworkCapabilities
import android.provider.Settings
import app.ralsavo.LogBuffer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import shadows.ShadowVpnServiceBuilder

class ChannelsTest : AppTestBase() {

    @Test
    fun wireguardStartAsksConsentThenAnswersTrue() {
        // AppHost grants consent by default, so start is answered true; without a config the call
        // fails with INVALID_CONFIG.
        assertEquals(true, host.call("wireguard", "start", mapOf("config" to "[Interface]")).value)
        assertEquals("INVALID_CONFIG", host.call("wireguard", "start").error)
        assertEquals(true, host.call("wireguard", "stop").value)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // Every word is tried, so a word added to channelWords must also answer unknown methods
        // with NOT_IMPLEMENTED.
        for (channel in MainActivity.channelWords) {
            assertEquals("NOT_IMPLEMENTED", host.call(channel, "noSuchMethod").error)
        }
    }

    @Test
    fun dnsServersAreStoredAppliedAndReturned() {
        val servers = listOf("127.0.0.53", "127.0.0.54")
        assertEquals(true, host.call("openvpn", "setDnsServers", mapOf("servers" to servers)).value)
        assertEquals(servers, host.call("openvpn", "getDnsServers").value)
        // The servers are set over openvpn yet seen by getLogs on singbox, because LogBuffer is
        // one log shared by all channels.
        assertTrue(host.call("singbox", "getLogs").value.toString().contains("applied: $servers"))
        assertEquals(true, host.call("singbox", "clearLogs").value)
        // After clearLogs the reply is the empty string, not null.
        assertEquals("", host.call("singbox", "getLogs").value)
    }

    @Test
    fun logBufferKeepsTheLast500Lines() {
        for (i in 1..501) LogBuffer.append("line $i")
        assertEquals(500, LogBuffer.entries.size)
        assertTrue(LogBuffer.entries.first().toString().endsWith(": line 2"))
    }

    @Test
    fun installApkOpensTheFileThroughTheFileProvider() {
        val apk = File(activity.filesDir, "update.apk").apply { writeText("apk") }
        assertEquals(true, host.call("installer", "installApk", mapOf("filePath" to apk.path)).value)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://me.evdevel.app.fileprovider/files/update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The grant flag lets the receiving installer read the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // A path that does not exist gives FILE_NOT_FOUND; no filePath at all gives INVALID_PATH.
        val missing = host.call("installer", "installApk", mapOf("filePath" to "${apk.path}.gone"))
        assertEquals("FILE_NOT_FOUND", missing.error)
        assertEquals("INVALID_PATH", host.call("installer", "installApk").error)
    }

    @Test
    fun installedAppsAreTheLaunchableOthersSortedByName() {
        val packages = shadowOf(activity.packageManager)
        // The packages are installed out of order, so the reply's order comes from sorting; com.c
        // has no launcher activity and must be absent.
        for ((name, label, launchable) in listOf(
            Triple("com.b", "beta", true), Triple("com.a", "Alpha", true), Triple("com.c", "Gamma", false),
        )) {
            packages.installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label }
            })
            if (launchable) {
                val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(name)
                packages.addResolveInfoForIntent(launcher, ResolveInfo().apply {
                    activityInfo = ActivityInfo().apply { packageName = name; this.name = "$name.Main" }
                })
            }
        }
        val apps = host.call("apps", "getInstalledApps").value
        // Each app is a map of package name and label under the keys package and name.
        assertEquals(listOf(mapOf("package" to "com.a", "name" to "Alpha"), mapOf("package" to "com.b", "name" to "beta")), apps)
    }

    @Test
    fun isAnyVpnActiveSeesAVpnNetwork() {
        network(0, "tun9", NetworkCapabilities.TRANSPORT_VPN)
        assertEquals(true, host.call("singbox", "isAnyVpnActive").value)
    }

    @Test
    fun activeInterfaceComesFromConnectivityManagerFirst() {
        // Uses the active network's own index, so the name lands on the network that
        // getActiveInterface should read first.
        network(connectivity.allNetworks.indexOf(connectivity.activeNetwork), "rmnet_data0")
        assertEquals("rmnet_data0", host.call("singbox", "getActiveInterface").value)
    }

    @Test
    fun openVpnSettingsOpensTheSystemScreen() {
        assertEquals(true, host.call("singbox", "openVpnSettings").value)
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun forceStopVpnStopsTheTunnelRevokesAndClearsState() {
        assertEquals(true, host.call("singbox", "start", mapOf("config" to tunConfig())).value)
        assertTrue(RalsaVoTunnelService.isRunning())
        // Set by hand to show that forceStopVpn also clears the pending consent state.
        activity.pendingConfig = "pending"

        assertEquals(true, host.call("singbox", "forceStopVpn").value)
        assertFalse(RalsaVoTunnelService.isRunning())
        // The last builder has session revoke, so RevokeVpnService ran; service() returning null
        // shows it stopped itself and was destroyed.
        assertEquals("revoke", ShadowVpnServiceBuilder.lastEstablished().session)
        assertNull(host.service(RevokeVpnService::class.java))
        assertNull(activity.pendingConfig)
    }
}
