/*
 * Answers named calls from the host side and picks one command group from caseId, fixed when the
 * handler is built. Ids 0 and 2 ask for VPN consent and start tunnels, 1 stores and applies DNS
 * servers, 3 opens the APK installer, and any other id lists launchable apps. When consent is
 * missing, the config and the pending result are stored on the activity and the consent screen
 * opens, so no reply is sent here. State shared with other code lives on MainActivity (pending
 * fields, the static dnsServers) and in LogBuffer.entries, which is locked on the LogBuffer class
 * object.
 */
package app.ralsavo

import A2.b_2
import E0.k
import F0.m_2
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.evdevel.app.MainActivity
import me.evdevel.app.RevokeVpnService
import me.evdevel.app.RalsaVoTunnelService

/**
 * caseId never changes after construction, so an instance only answers its own group, and the same
 * name, such as start, means different things under ids 0 and 2.
 */
class VpnMethodHandler(
    private val activity: MainActivity,
    private val caseId: Int
) : m_2 {

    /**
     * Dispatches on caseId, then on call.g; a name not listed for that id goes to result.b().
     * Branches that launch a coroutine, or hand the result to the activity, return before any
     * reply is sent.
     */
    override fun k(call: b_2, result: k) {

        when (caseId) {
            0 -> {
                when (call.g) {
                    "start" -> {
                        val config = call.w<String>("config")
                        if (config != null) {
                            try {
                                // VpnService.prepare returns null when this app already holds VPN
                                // consent, and otherwise returns an Intent for the system consent
                                // dialog; any exception here becomes START_ERROR with its message.
                                val intent = VpnService.prepare(activity)
                                if (intent != null) {
                                    // Config and result are stored on the activity before the
                                    // dialog opens because this method returns without replying;
                                    // request code 100 keeps this path apart from code 102 used
                                    // under id 2.
                                    activity.pendingConfig = config
                                    activity.pendingResult = result
                                    activity.startActivityForResult(intent, 100)
                                } else {
                                    // With consent already held no dialog is needed, so the reply
                                    // goes out at once.
                                    Log.d("MainActivity", "Starting WireGuard service")
                                    result.c(true)
                                }
                            } catch (e: Exception) {
                                Log.e("MainActivity", "Error starting WireGuard", e)
                                result.a("START_ERROR", e.message, null)
                            }
                        } else {
                            // A null config is rejected before any consent check, so no dialog
                            // opens for it.
                            result.a("INVALID_CONFIG", "Config is required", null)
                        }
                    }
                    "stop" -> {
                        try {
                            result.c(true)
                        } catch (e: Exception) {
                            Log.e("MainActivity", "Error stopping WireGuard", e)
                            result.a("STOP_ERROR", e.message, null)
                        }
                    }
                    else -> result.b()
                }
            }

            1 -> {
                when (call.g) {
                    "setDnsServers" -> {
                        // OpenVPN DNS servers
                        val servers = call.w<List<String>>("servers") ?: emptyList()
                        // A missing list becomes empty, so dnsServers and applyDnsServers never
                        // get null. The static is written before applying, so getDnsServers
                        // returns the new list even if applying throws.
                        MainActivity.dnsServers = servers
                        Log.d("MainActivity", "OpenVPN DNS servers set: $servers")
                        try {
                            activity.applyDnsServers(servers)
                            result.c(true)
                        } catch (e: Exception) {
                            Log.e("MainActivity", "Failed to apply OpenVPN DNS: ${e.message}")
                            // A failure to apply gives no error code; the caller only sees false,
                            // and the list already stored in dnsServers stays.
                            result.c(false)
                        }
                    }
                    "getDnsServers" -> {
                        // Reads the static list on MainActivity, so a value set through any
                        // handler instance is returned here.
                        result.c(MainActivity.dnsServers)
                    }
                    else -> result.b()
                }
            }

            2 -> {
                when (call.g) {
                    "start" -> {
                        val config = call.w<String>("config")
                        if (config != null) {
                            try {
                                Log.d("MainActivity", "Starting Sing-Box service for Hysteria")
                                // Same consent flow as id 0 but with its own pending fields and
                                // request code 102, so the two paths do not overwrite each other's
                                // stored config or result.
                                val intent = VpnService.prepare(activity)
                                if (intent != null) {
                                    activity.pendingRalsaVoConfig = config
                                    activity.pendingRalsaVoResult = result
                                    activity.startActivityForResult(intent, 102)
                                } else {
                                    // The tunnel starts directly only when consent is held;
                                    // startRalsaVo runs before the reply, so an exception from it
                                    // gives START_ERROR instead of true.
                                    activity.startRalsaVo(config)
                                    result.c(true)
                                }
                            } catch (e: Exception) {
                                Log.e("MainActivity", "Error starting Sing-Box", e)
                                result.a("START_ERROR", e.message, null)
                            }
                        } else {
                            result.a("INVALID_CONFIG", "Config is required", null)
                        }
                    }
                    "stop" -> {
                        try {
                            Log.d("MainActivity", "Stopping Sing-Box service")
                            // Stopping is asked for through an Intent with action STOP rather than
                            // a direct call, so the service stops on its own schedule and must be
                            // polled below.
                            val intent = Intent(activity, RalsaVoTunnelService::class.java).apply {
                                action = "STOP"
                            }
                            activity.startService(intent)
                            // Waits 50 ms, then checks isRunning up to 100 times, 50 ms apart: 50
                            // + 100 × 50 = 5050 ms before STOP_TIMEOUT, about the five seconds in
                            // its message. The coroutine runs on Main, long after this method has
                            // returned.
                            CoroutineScope(Dispatchers.Main).launch {
                                delay(50)
                                var attempts = 0
                                while (attempts < 100) {
                                    val running = RalsaVoTunnelService.isRunning()
                                    if (!running) {
                                        result.c(true)
                                        // return@launch ends only the coroutine, so the timeout
                                        // reply below is skipped once the service reports stopped.
                                        return@launch
                                    }
                                    delay(50)
                                    attempts++
                                }
                                result.a("STOP_TIMEOUT", "Sing-Box did not stop within 5 seconds", null)
                            }
                        } catch (e: Exception) {
                            // Only errors while building or sending the STOP Intent land here; a
                            // timeout is reported from inside the coroutine.
                            Log.e("MainActivity", "Error stopping Sing-Box", e)
                            result.a("STOP_ERROR", e.message, null)
                        }
                    }
                    "isServiceRunning" -> {
                        val running = RalsaVoTunnelService.isRunning()
                        result.c(running)
                    }
                    "getLogs" -> {
                        // Reading and clearing both lock the LogBuffer class object, so a join
                        // never sees the list mid-clear; code that appends must lock the same
                        // object for this to hold.
                        val logs = synchronized(LogBuffer::class.java) {
                            LogBuffer.entries.joinToString("\n")
                        }
                        // Entries are joined with newlines; an empty buffer gives an empty string.
                        result.c(logs)
                    }
                    "clearLogs" -> {
                        synchronized(LogBuffer::class.java) {
                            LogBuffer.entries.clear()
                        }
                        result.c(true)
                    }
                    "getActiveInterface" -> {
                        var activeInterface: String? = null
                        try {
                            // Tries three sources in order and keeps the first non-empty name: the
                            // default network's link properties, then a prefix-ranked pick among
                            // interfaces, then any INTERNET-capable non-VPN network.
                            val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                            // Primary approach: CM
                            val activeNetwork = cm.activeNetwork
                            if (activeNetwork != null) {
                                // interfaceName can be null; isNullOrEmpty treats null and empty
                                // alike, so both fall through to the next source.
                                activeInterface = cm.getLinkProperties(activeNetwork)?.interfaceName
                                if (!activeInterface.isNullOrEmpty()) {
                                    Log.d("MainActivity", "Active interface from CM: $activeInterface")
                                }
                            }

                            // Fallback A: pick an interface by preferred prefixes
                            if (activeInterface.isNullOrEmpty()) {
                                // Collections.list turns the Enumeration into a list; a null
                                // enumeration gives an empty list. Only interfaces that are up,
                                // not loopback and have at least one address count.
                                val candidates = (NetworkInterface.getNetworkInterfaces()
                                    ?.let { Collections.list(it) } ?: emptyList<NetworkInterface>()
                                ).filter { ni ->
                                    !ni.isLoopback &&
                                            ni.isUp &&
                                            ni.inetAddresses.hasMoreElements()
                                }
                                Log.d("MainActivity", "Available interfaces: ${candidates.map { it.name }}")

                                // Preferred interface name prefixes, in priority order
                                val preferredPrefixes = listOf("rmnet", "ccmni", "wlan", "eth", "v4-rmnet", "swlan")
                                // Priority comes from the prefix list, not from interface order:
                                // with candidates [wlan0, rmnet0] the rmnet prefix is tried first,
                                // so rmnet0 wins. The sequence stops at the first prefix that has
                                // a match.
                                val chosen = preferredPrefixes
                                    .asSequence()
                                    .mapNotNull { prefix -> candidates.firstOrNull { it.name.startsWith(prefix) } }
                                    .firstOrNull()

                                // If no name matches a prefix, the first candidate in enumeration
                                // order is used; with no candidates the name stays null and
                                // fallback C runs.
                                if (chosen != null) {
                                    activeInterface = chosen.name
                                    Log.d("MainActivity", "Selected interface by priority: $activeInterface")
                                } else {
                                    // Fallback B: first valid interface
                                    activeInterface = candidates.firstOrNull()?.name
                                    if (!activeInterface.isNullOrEmpty()) {
                                        Log.d("MainActivity", "Using first valid interface: $activeInterface")
                                    }
                                }
                            }

                            // Fallback C: scan all networks with INTERNET capability excluding VPN
                            if (activeInterface.isNullOrEmpty()) {
                                // Skipping TRANSPORT_VPN networks keeps a running tunnel's own
                                // interface from being reported; the loop breaks at the first
                                // network with a non-empty interface name.
                                for (network in cm.allNetworks) {
                                    val nc = cm.getNetworkCapabilities(network)
                                    // A null capabilities object makes the == true check false, so
                                    // that network is skipped.
                                    if (nc?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                                        !nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                                    ) {
                                        val ifName = cm.getLinkProperties(network)?.interfaceName
                                        if (!ifName.isNullOrEmpty()) {
                                            activeInterface = ifName
                                            Log.d("MainActivity", "Found interface from allNetworks: $activeInterface")
                                            break
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // An exception keeps whatever name was found before it was thrown.
                            Log.e("MainActivity", "Error getting active interface", e)
                        }
                        if (activeInterface.isNullOrEmpty()) Log.w("MainActivity", "No interface found, returning empty")
                        // The caller always gets a string; when nothing was found it is empty,
                        // never null.
                        result.c(activeInterface ?: "")
                    }

                    "urlTest" -> {
                        val config = call.w<String>("config")
                        val url = call.w<String>("url") ?: "https://www.gstatic.com/generate_204"
                        // Missing arguments take defaults: a 10000 ms timeout and an empty
                        // hostname. The timeout is widened to Long when passed on.
                        val timeout = call.w<Int>("timeout") ?: 10000
                        val hostname = call.w<String>("hostname") ?: ""
                        if (config != null) {
                            // UrlTestTask gets the result object and runs in a Main-thread
                            // coroutine, so this branch sends no reply itself.
                            CoroutineScope(Dispatchers.Main).launch {
                                UrlTestTask(
                                    activity,
                                    hostname,
                                    config,
                                    timeout.toLong(),
                                    url,
                                    result,
                                ).run()
                            }
                        } else {
                            result.a("INVALID_CONFIG", "Config is required", null)
                        }
                    }

                    "openVpnSettings" -> {
                        try {
                            // FLAG_ACTIVITY_NEW_TASK is set on the settings intent; if no activity
                            // handles the settings action, the exception from startActivity is
                            // reported as SETTINGS_ERROR.
                            val intent = Intent(android.provider.Settings.ACTION_VPN_SETTINGS).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            activity.startActivity(intent)
                            result.c(true)
                        } catch (e: Exception) {
                            Log.e("MainActivity", "Error opening VPN settings", e)
                            result.a("SETTINGS_ERROR", e.message, null)
                        }
                    }

                    "isAnyVpnActive" -> {
                        // Two checks run: first any network with TRANSPORT_VPN, then, only if none
                        // was found, any interface that is up and whose name starts with tun, tap
                        // or ppp. An error leaves false, so a failed check reads as no VPN.
                        var isVpnActive = false
                        try {
                            val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            // Method 1: network transport check
                            for (network in cm.allNetworks) {
                                val capabilities = cm.getNetworkCapabilities(network)
                                if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) {
                                    isVpnActive = true
                                    Log.d("MainActivity", "VPN network detected")
                                    break
                                }
                            }
                            // Method 2: interface check
                            if (!isVpnActive) {
                                val vpnPrefixes = listOf("tun", "tap", "ppp")
                                val interfaces = NetworkInterface.getNetworkInterfaces()
                                    ?.let { Collections.list(it) } ?: emptyList<NetworkInterface>()
                                for (ni in interfaces) {
                                    // Names are lowercased first, so TUN0 and tun0 match alike;
                                    // interfaces that are down are ignored even when the name
                                    // matches.
                                    val name = ni.name.lowercase()
                                    if (vpnPrefixes.any { name.startsWith(it) } && ni.isUp) {
                                        isVpnActive = true
                                        Log.d("MainActivity", "VPN interface detected: ${ni.name}")
                                        break
                                    }
                                }
                            }
                            if (!isVpnActive) Log.d("MainActivity", "No VPN detected")
                        } catch (e: Exception) {
                            Log.e("MainActivity", "Error checking VPN status", e)
                        }
                        result.c(isVpnActive)
                    }

                    "forceStopVpn" -> {
                        // Steps run in order: send STOP if the tunnel reports running, start
                        // RevokeVpnService, clear the activity's VPN state, then kill this
                        // package's background processes. Failures in the revoke or kill steps are
                        // only logged, so the call still replies true; errors from the other steps
                        // give STOP_ERROR.
                        try {
                            Log.d("MainActivity", "Force stopping all VPN services")
                            // 1. Stop RalsaVo service if running
                            val wasRunning = RalsaVoTunnelService.isRunning()
                            if (wasRunning) {
                                val intent = Intent(activity, RalsaVoTunnelService::class.java).apply {
                                    action = "STOP"
                                }
                                activity.startService(intent)
                                Log.d("MainActivity", "Stopped RalsaVo service")
                            }
                            // 2. Use a dummy VpnService to revoke permissions
                            try {
                                // Check if we have permission first
                                Log.d("MainActivity", "Attempting to revoke VPN permissions via dummy service")
                                // The prepare result is only logged; RevokeVpnService is started
                                // whether or not consent is held.
                                val intent = VpnService.prepare(activity)
                                if (intent != null) {
                                    Log.d("MainActivity", "VPN permission needed, but attempting to start revoke service anyway")
                                }
                                activity.startService(Intent(activity, RevokeVpnService::class.java))
                                Log.d("MainActivity", "Started RevokeVpnService")
                            } catch (e: Exception) {
                                Log.e("MainActivity", "Error in revoke strategy", e)
                            }
                            // Clear any VPN-related state
                            activity.clearVpnState()
                            // Kill background processes
                            try {
                                val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                                // killBackgroundProcesses throws SecurityException when the
                                // KILL_BACKGROUND_PROCESSES permission is missing; the inner catch
                                // keeps that from failing the whole call.
                                am.killBackgroundProcesses(activity.packageName)
                                Log.d("MainActivity", "Called killBackgroundProcesses for ${activity.packageName}")
                            } catch (e: Exception) {
                                Log.e("MainActivity", "Error killing background processes", e)
                            }
                            result.c(true)
                        } catch (e: Exception) {
                            Log.e("MainActivity", "Error force stopping VPN", e)
                            result.a("STOP_ERROR", e.message, null)
                        }
                    }
                    else -> result.b()
                }
            }

            3 -> {
                when (call.g) {
                    "installApk" -> {
                        val filePath = call.w<String>("filePath")
                        if (filePath != null) {
                            try {
                                val file = File(filePath)
                                // A path to a missing file gives FILE_NOT_FOUND, with the path in
                                // the message.
                                if (file.exists()) {
                                    Log.d("MainActivity", "Installing APK: $filePath")
                                    val intent = Intent(Intent.ACTION_VIEW).apply {
                                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                        // The APK is shared as a FileProvider content URI whose
                                        // authority is the package name plus .fileprovider; if
                                        // that authority is not declared or no configured path
                                        // covers the file, getUriForFile throws and INSTALL_ERROR
                                        // is returned.
                                        setDataAndType(
                                            FileProvider.getUriForFile(
                                                activity,
                                                "${activity.applicationContext.packageName}.fileprovider",
                                                file
                                            ),
                                            "application/vnd.android.package-archive"
                                        )
                                        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read
                                        // the content URI; addFlags keeps the NEW_TASK flag set
                                        // above, where assigning flags again would drop it.
                                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    }
                                    activity.startActivity(intent)
                                    // The reply means the installer screen was launched, not that
                                    // the install finished.
                                    result.c(true)
                                } else {
                                    result.a("FILE_NOT_FOUND", "APK file not found: $filePath", null)
                                }
                            } catch (e: Exception) {
                                Log.e("MainActivity", "Error installing APK", e)
                                result.a("INSTALL_ERROR", e.message, null)
                            }
                        } else {
                            result.a("INVALID_PATH", "File path is required", null)
                        }
                    }
                    else -> result.b()
                }
            }

            else -> {
                when (call.g) {
                    "getInstalledApps" -> {
                        // The package scan runs on Dispatchers.IO; only the reply moves back to
                        // Main through withContext.
                        CoroutineScope(Dispatchers.IO).launch {
                            val apps = arrayListOf<Map<String, String>>()
                            try {
                                val pm = activity.packageManager
                                val installed = pm.getInstalledApplications(PackageManager.GET_META_DATA)
                                val selfPackage = activity.packageName
                                for (app in installed) {
                                    // Skip our own app
                                    if (app.packageName == selfPackage) continue
                                    // Include only apps that can be launched (have launcher activity)
                                    val launchIntent = pm.getLaunchIntentForPackage(app.packageName)
                                    // Apps with no launch intent are left out, and this app is
                                    // skipped before that check.
                                    if (launchIntent != null) {
                                        // If the label lookup fails, the package name is used, so
                                        // every entry has a non-null name.
                                        val name = try {
                                            pm.getApplicationLabel(app).toString()
                                        } catch (_: Exception) {
                                            app.packageName
                                        }
                                        apps.add(mapOf("package" to app.packageName, "name" to name))
                                    }
                                }
                                // Sorting is by lowercased label, so [Zeta, alpha] becomes [alpha,
                                // Zeta]; sortBy is stable, so equal labels keep their scan order.
                                apps.sortBy { it["name"]?.lowercase() }
                            } catch (e: Exception) {
                                // On failure the apps gathered so far are still returned, possibly
                                // empty and unsorted, instead of an error code.
                                Log.e("MainActivity", "getInstalledApps failed", e)
                            }
                            withContext(Dispatchers.Main) {
                                result.c(apps)
                            }
                        }
                    }
                    else -> result.b()
                }
            }

        }
    }
}
