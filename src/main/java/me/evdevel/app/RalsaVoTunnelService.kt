/*
 * Runs a VPN service that hosts a libbox service and also serves as that service's
 * PlatformInterface, since `this` is the platform passed to Libbox.newService. A START intent
 * carries a JSON config. onStartCommand sets up libbox once, goes foreground with a notification
 * and closes any previous instance. It then adds the detected physical interface name to the
 * config's route section, and creates and starts the new libbox service. The overrides below cover
 * the tunnel, socket protection and default-interface reporting. boxService, tunDescriptor and the
 * running flag are set and cleared by START, STOP, onDestroy and onRevoke, and openTun writes
 * underlyingNetwork for later socket binding.
 */
package me.evdevel.app

import adapters.NetworkInterfaceIteratorAdapter
import adapters.StringIteratorAdapter
import api26.NotificationApi26
import api29.NotificationApi29
import api36.NotificationApi36
import channels.NotificationChannels
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.util.Log
import androidx.collection.ArraySet
import go.Seq
import io.flutter.plugin.platform.g_2
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.net.NetworkInterface
import java.security.KeyStore
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import org.json.JSONObject
import app.ralsavo.LogBuffer
import app.ralsavo.NetworkChangeCallback

/**
 * Extends VpnService for protect, Builder and setUnderlyingNetworks, and implements
 * PlatformInterface. All fields belong to this one service instance, except running, which lives
 * in the companion.
 */
class RalsaVoTunnelService : VpnService(), PlatformInterface {

    companion object {
        @Volatile
        var running = false

        fun isRunning(): Boolean = running
    }

    /**
     * Holds the descriptor established in openTun. It is kept here because only its int fd goes
     * back to libbox. It is closed and cleared when a config is replaced or the service stops.
     */
    private var tunDescriptor: ParcelFileDescriptor? = null
    private var boxService: BoxService? = null
    /**
     * This is an instance field, so a newly created service object runs Libbox setup again even if
     * an earlier instance already did.
     */
    private var libboxReady = false

    /**
     * Set by startDefaultInterfaceMonitor. reportInterfaceFromNetwork returns without reporting
     * while it is null, and closeDefaultInterfaceMonitor uses it to unregister the callback.
     */
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: NetworkChangeCallback? = null
    private var interfaceListener: InterfaceUpdateListener? = null
    /**
     * defaultInterfaceIndex and defaultInterfaceName hold the last pair sent to libbox, so
     * reportInterfaceFromNetwork can drop a repeat.
     */
    private var defaultInterfaceIndex: Int = 0
    /**
     * Written by openTun: the chosen physical network, or the active network as a fallback.
     * autoDetectInterfaceControl reads it to bind sockets. It stays null until openTun has run.
     */
    private var underlyingNetwork: Network? = null
    private var defaultInterfaceName: String = ""

    /**
     * Every path returns START_STICKY: START, STOP, a null intent and any other action. A START
     * without a config extra does nothing at all.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "START" -> {
                val configJson = intent.getStringExtra("config")
                if (configJson != null) {
                    try {
                        Log.d("RalsaVoTunnelService", "Starting Sing-Box VPN service (libbox)")
                        LogBuffer.append("startVpnService: starting libbox service")

                        // Ensure libbox is initialized once
                        initLibbox()

                        // Create the notification channel and start the foreground notification
                        NotificationChannels.ensureGroup()
                        // The channel is registered through NotificationChannels and created with
                        // the system NotificationManager before any notification below is posted.
                        val channel = NotificationChannels.buildChannel()
                        NotificationChannels.register(channel)
                        val notificationManager = getSystemService(NotificationManager::class.java)
                        notificationManager.createNotificationChannel(channel)

                        // On UPSIDE_DOWN_CAKE and above the notification is passed to g_2.u. Older
                        // releases call startForeground with id 2, the same id showNotification
                        // posts under, so later status text replaces this notification instead of
                        // adding one.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            g_2.u(this, buildNotification("Connecting..."))
                        } else {
                            startForeground(2, buildNotification("Connecting..."))
                        }

                        // If a service is already running, tear it down before applying the new config
                        if (boxService != null) {
                            Log.d("RalsaVoTunnelService", "Service already running; replacing config")
                            LogBuffer.append("startVpnService: replacing existing libbox service")
                            // A close error is only logged, and both fields are cleared either
                            // way, so the previous service object is never reused. The libbox
                            // service is closed before its tunnel descriptor, and running stays
                            // false until the new service starts.
                            try { boxService?.close() } catch (e: Exception) {
                                Log.w("RalsaVoTunnelService", "Error closing previous libbox service", e)
                            }
                            boxService = null
                            try { tunDescriptor?.close() } catch (_: Exception) {}
                            tunDescriptor = null
                            running = false
                        }

                        // Detect physical interface and inject into config route.default_interface
                        val physIface = detectPhysicalInterface()
                        LogBuffer.append("Physical interface: ${physIface ?: "unknown"}")
                        Log.d("RalsaVoTunnelService", "Physical interface: $physIface")

                        // Starts as the raw config, so a parse failure below sends the config
                        // unchanged.
                        var finalConfig = configJson
                        if (physIface != null) {
                            try {
                                // Without a route object nothing is injected, but finalConfig
                                // still becomes the re-serialized JSON. Example:
                                // {"route":{"final":"proxy"}} with wlan0 detected becomes
                                // {"route":{"final":"proxy","default_interface":"wlan0"}}.
                                val json = JSONObject(configJson)
                                val route = json.optJSONObject("route")
                                if (route != null) {
                                    route.put("default_interface", physIface)
                                    LogBuffer.append("Injected default_interface=$physIface")
                                }
                                finalConfig = json.toString()
                            } catch (e: Exception) {
                                Log.e("RalsaVoTunnelService", "Failed to inject default_interface", e)
                                LogBuffer.append("inject default_interface failed: ${e.message}")
                            }
                        } else {
                            LogBuffer.append("WARNING: No physical interface detected")
                        }

                        // minOf keeps the substring in range for configs shorter than 300
                        // characters, so a 120-character config is logged whole.
                        Log.d("RalsaVoTunnelService", "Config to libbox (first 300): " + finalConfig.substring(0, minOf(300, finalConfig.length)))

                        // If a previous service existed, it was already closed above, so a failure
                        // here leaves no tunnel running. The error text replaces the notification,
                        // and the service stops itself.
                        val service = try {
                            Libbox.newService(finalConfig, this)
                        } catch (e: Exception) {
                            Log.e("RalsaVoTunnelService", "Error creating libbox service", e)
                            LogBuffer.append("newService error: ${e.message}")
                            showNotification("Error: ${e.message}")
                            stopSelf()
                            return START_STICKY
                        }

                        // If start() throws, the new service is closed here before returning. It
                        // was never stored in boxService, so no later teardown would reach it.
                        try {
                            service.start()
                        } catch (e: Exception) {
                            Log.e("RalsaVoTunnelService", "Error starting libbox service", e)
                            LogBuffer.append("service.start error: ${e.message}")
                            try { service.close() } catch (_: Exception) {}
                            showNotification("Error: ${e.message}")
                            stopSelf()
                            return START_STICKY
                        }

                        // boxService and running are set only after start() succeeds, so any
                        // failure above leaves both cleared; a service that failed to start is
                        // closed there.
                        boxService = service
                        running = true
                        showNotification("Connected")
                        LogBuffer.append("Sing-Box VPN (libbox) started successfully")
                        Log.d("RalsaVoTunnelService", "Sing-Box VPN (libbox) started successfully")
                    } catch (e: Exception) {
                        Log.e("RalsaVoTunnelService", "Error starting Sing-Box VPN", e)
                        showNotification("Error: ${e.message}")
                        stopSelf()
                    }
                }
            }
            "STOP" -> {
                // STOP goes to teardown whether or not a libbox service exists; stopVpnService
                // copes with null fields.
                stopVpnService()
            }
        }
        return START_STICKY
    }

    /**
     * Does nothing once setup has succeeded. It must run before Libbox.newService, so a failed
     * setup is rethrown and ends the START. The working path falls back to internal storage when
     * external files are unavailable.
     */
    fun initLibbox() {
        if (libboxReady) return
        try {
            // Set Android context for libbox
            Seq.setContext(applicationContext)

            // Base, working and temp dirs for libbox
            val baseDir = filesDir
            // Only the working path may live on external storage. The base and temp paths always
            // stay in internal storage.
            val workingDir = getExternalFilesDir(null) ?: filesDir
            val tempDir = cacheDir

            val setupOptions = SetupOptions().also {
                it.setBasePath(baseDir.path)
                it.setWorkingPath(workingDir.path)
                it.setTempPath(tempDir.path)
                it.setFixAndroidStack(false)
            }

            Libbox.setLocale("en_US")
            Libbox.setup(setupOptions)
            libboxReady = true
            Log.d("RalsaVoTunnelService", "Libbox initialized: base=${baseDir.path}")
        } catch (e: Exception) {
            Log.e("RalsaVoTunnelService", "Failed to initialize Libbox", e)
            // Rethrowing lets the outer catch in onStartCommand post the error and stop the
            // service. libboxReady stays false, so the next START tries setup again.
            throw e
        }
    }

    /**
     * Returns the first name found by three passes run in order. It returns null when no pass
     * finds a name or when any call throws. Every pass rejects interface names that start with
     * tun.
     */
    fun detectPhysicalInterface(): String? {
        return try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            
            // Method 1: Use ConnectivityManager to find a non-VPN network with internet
            for (network in cm.allNetworks) {
                // Candidates follow the order of cm.allNetworks. The first network with INTERNET,
                // no VPN transport and a name not starting with tun or tap wins, even when it is
                // not the active network.
                val caps = cm.getNetworkCapabilities(network) ?: continue
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    val lp = cm.getLinkProperties(network) ?: continue
                    val ifaceName = lp.interfaceName
                    if (ifaceName != null && !ifaceName.startsWith("tun") && !ifaceName.startsWith("tap")) {
                        Log.d("RalsaVoTunnelService", "detectPhysicalInterface: found $ifaceName from allNetworks")
                        return ifaceName
                    }
                }
            }
            
            // Method 2: Check active network
            cm.activeNetwork?.let { network ->
                val caps = cm.getNetworkCapabilities(network)
                // Unlike the first pass, this one does not require NET_CAPABILITY_INTERNET and
                // rejects only the tun prefix. An active network with a tap name or without
                // internet capability can therefore be returned here.
                if (caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    val lp = cm.getLinkProperties(network)
                    val ifaceName = lp?.interfaceName
                    if (ifaceName != null && !ifaceName.startsWith("tun")) {
                        Log.d("RalsaVoTunnelService", "detectPhysicalInterface: found $ifaceName from activeNetwork")
                        return ifaceName
                    }
                }
            }
            
            // Method 3: Enumerate all interfaces (fallback)
            val interfaces = NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()
            
            // A kept interface must be up, not loopback and have at least one address. Its name
            // must not start with tun, tap, dummy or lo.
            val candidates = interfaces
                .filter { ni ->
                    !ni.isLoopback && ni.isUp && ni.inetAddresses.hasMoreElements() &&
                    !ni.name.startsWith("tun") && !ni.name.startsWith("tap") &&
                    !ni.name.startsWith("dummy") && !ni.name.startsWith("lo")
                }
                .map { it.name }
            
            Log.d("RalsaVoTunnelService", "detectPhysicalInterface: available interfaces: $candidates")
            
            // Prefer interfaces by name prefix in this order, then any remaining candidate
            val preferredPrefixes = listOf("wlan", "rmnet_data", "rmnet", "ccmni", "eth", "v4-rmnet", "swlan")
            
            // Prefix order decides, not interface order. Candidates [rmnet_data0, wlan0] select
            // wlan0 because wlan is checked first, and [rmnet0, rmnet_data1] select rmnet_data1. A
            // list with no matching prefix falls back to its first entry, and an empty list gives
            // null.
            for (prefix in preferredPrefixes) {
                val match = candidates.firstOrNull { it.startsWith(prefix) }
                if (match != null) {
                    Log.d("RalsaVoTunnelService", "detectPhysicalInterface: selected $match by priority")
                    return match
                }
            }
            
            return candidates.firstOrNull()
        } catch (e: Exception) {
            Log.e("RalsaVoTunnelService", "detectPhysicalInterface: error", e)
            null
        }
    }

    /**
     * STOP, onDestroy and onRevoke all call this, so it can run more than once. After the first
     * run, the null fields mean later runs only repeat stopForeground and stopSelf.
     */
    fun stopVpnService() {
        try {
            Log.d("RalsaVoTunnelService", "Stopping Sing-Box VPN service")
            LogBuffer.append("stopVpnService: stopping libbox service")
            try { boxService?.close() } catch (e: Exception) {
                Log.e("RalsaVoTunnelService", "Error closing libbox service", e)
            }
            boxService = null
            // This close has no try of its own. If it throws, the outer catch logs it, and
            // clearing running, stopForeground and stopSelf do not run.
            tunDescriptor?.close()
            tunDescriptor = null
            running = false
            // Passing true also removes the foreground notification posted under id 2.
            stopForeground(true)
            stopSelf()
            Log.d("RalsaVoTunnelService", "Sing-Box VPN stopped")
        } catch (e: Exception) {
            Log.e("RalsaVoTunnelService", "Error stopping VPN", e)
        }
    }

    /**
     * Builds the notification from a blank Notification object whose fields are copied into a
     * Notification.Builder. Only values set on that object or on the builder take effect. The
     * result is ongoing, has a fixed title, shows content as its text and opens MainActivity when
     * tapped.
     */
    fun buildNotification(content: String): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // With request code 0 and no update flag, every call resolves to the same PendingIntent
        // for MainActivity. FLAG_IMMUTABLE satisfies the platform rule that apps targeting S and
        // above must declare mutability.
        val pendingIntent =
            PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE,
            )

        val actions = ArrayList<Notification.Action>()
        val persons = ArrayList<android.app.Person>()
        val invisibleActions = ArrayList<Notification.Action>()

        @Suppress("DEPRECATION")
        val notification =
            Notification().apply {
                // The builder reads when, icon and flags back from this object. Because
                // setShowWhen(true) is set below, this timestamp is the time shown on the
                // notification.
                `when` = System.currentTimeMillis()
                audioStreamType = Notification.STREAM_DEFAULT
            }

        var people = ArrayList<String>()
        // Both strings are capped at 5 * 1024 = 5120 characters, so a 6000-character error message
        // keeps its first 5120.
        val title = "DNS Plus".let { if (it.length > 5 * 1024) it.subSequence(0, 5 * 1024) else it }
        val text = content.let { if (it.length > 5 * 1024) it.subSequence(0, 5 * 1024) else it }
        notification.icon = android.R.drawable.ic_dialog_info
        // FLAG_ONGOING_EVENT is the only flag added. Of the flag-derived builder calls below, only
        // setOngoing receives true; high priority, auto cancel and alert-once stay off.
        notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT

        val extras = Bundle()
        // O and above take the builder from NotificationApi26.createBuilder. Earlier releases use
        // the deprecated constructor that takes only a context.
        val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationApi26.createBuilder(this)
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(this)
            }

        builder
            .setWhen(notification.`when`)
            .setSmallIcon(notification.icon, notification.iconLevel)
            .setContent(notification.contentView)
            .setTicker(notification.tickerText, null)
            .setVibrate(notification.vibrate)
            .setLights(
                notification.ledARGB,
                notification.ledOnMS,
                notification.ledOffMS,
            )
            .setOngoing((notification.flags and Notification.FLAG_ONGOING_EVENT) != 0)
            .setOnlyAlertOnce((notification.flags and Notification.FLAG_ONLY_ALERT_ONCE) != 0)
            .setAutoCancel((notification.flags and Notification.FLAG_AUTO_CANCEL) != 0)
            .setDefaults(notification.defaults)
            .setContentTitle(title)
            .setContentText(text)
            .setContentInfo(null)
            .setContentIntent(pendingIntent)
            .setDeleteIntent(notification.deleteIntent)
            .setFullScreenIntent(
                null,
                (notification.flags and Notification.FLAG_HIGH_PRIORITY) != 0,
            )
            .setNumber(0)
            .setProgress(0, 0, false)

        // The cast selects the Icon overload of setLargeIcon, because a bare null would match both
        // the Icon and Bitmap overloads.
        builder.setLargeIcon(null as Icon?)
        builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_DEFAULT)
        for (action in actions) {
            builder.addAction(action)
        }
        builder.setShowWhen(true)
        builder.setLocalOnly(false)
        builder.setGroup(null)
        builder.setSortKey(null)
        builder.setGroupSummary(false)
        builder.setCategory(null)
        builder.setColor(Notification.COLOR_DEFAULT)
        // VISIBILITY_PRIVATE hides the content on a secure lock screen. With no public version
        // set, the system shows only a redacted form there.
        builder.setVisibility(Notification.VISIBILITY_PRIVATE)
        builder.setPublicVersion(null)
        // This passes the blank object's sound and attributes. On O and above, the channel block
        // below clears sound, defaults, lights and vibration again when the channel id is
        // non-empty.
        builder.setSound(notification.sound, notification.audioAttributes)
        // Below API 28, Person URIs are merged into the string people list through ArraySet to
        // drop duplicates; on 28+ Person objects are added directly further down.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Merge person URIs with the plain people list
            val personUris = ArrayList<String>(persons.size)
            for (person in persons) {
                person.uri?.let { personUris.add(it) }
            }
            val merged = ArraySet<String>(personUris.size + people.size)
            merged.addAll(personUris)
            merged.addAll(people)
            people = ArrayList(merged)
        }

        if (people.isNotEmpty()) {
            for (person in people) {
                builder.addPerson(person)
            }
        }

        var carExtras: Bundle? = null
        if (invisibleActions.size > 0) {
            // Car extensions and invisible actions handling
            val builderExtras = Bundle()
            var bundle = builderExtras.getBundle("android.car.EXTENSIONS")
            if (bundle == null) {
                bundle = Bundle()
            }
            val carBundleCopy = Bundle(bundle)

            val invCar = Bundle()
            for (i in invisibleActions.indices) {
                invCar.putBundle(i.toString(), invisibleActions[i].extras)
            }
            bundle.putBundle("invisible_actions", invCar)
            carBundleCopy.putBundle("invisible_actions", invCar)

            builderExtras.putBundle("android.car.EXTENSIONS", bundle)
            extras.putBundle("android.car.EXTENSIONS", carBundleCopy)
            carExtras = builderExtras
        }

        // Apply extras to builder
        builder.setExtras(carExtras)
        builder.setRemoteInputHistory(null as Array<CharSequence>?)
        // The API-level blocks run from lowest to highest, so on SDK 36 the helpers from
        // NotificationApi26, NotificationApi29 and NotificationApi36 are all applied to the same
        // builder before build().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationApi26.setNoBadgeIcon(builder)
            NotificationApi26.clearSettingsText(builder)
            NotificationApi26.clearShortcutId(builder)
            NotificationApi26.clearTimeout(builder)
            NotificationApi26.alertWholeGroup(builder)
            val channelId = NotificationChannels.TUNNEL_CHANNEL_ID
            // With a non-empty channel id, per-notification sound, defaults, lights and vibration
            // are reset, so the values copied in the earlier builder calls do not remain.
            if (!TextUtils.isEmpty(channelId)) {
                builder.setSound(null)
                builder.setDefaults(0)
                builder.setLights(0, 0, 0)
                builder.setVibrate(null)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            for (person in persons) {
                builder.addPerson(person)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationApi29.allowContextualActions(builder)
            NotificationApi29.clearBubbleMetadata(builder)
        }
        if (Build.VERSION.SDK_INT >= 36) {
            NotificationApi36.applyOption(builder)
        }
        return builder.build()
    }

    /**
     * Posts a freshly built notification under id 2, the foreground notification's id, so each
     * call replaces the status text shown.
     */
    fun showNotification(content: String) {
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(2, buildNotification(content))
    }

    /**
     * super.onDestroy runs first, and then the libbox service and tunnel are torn down.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopVpnService()
    }

    /**
     * VpnService calls this when the VPN permission is taken away, for example when another VPN
     * starts. Teardown is the same as for STOP.
     */
    override fun onRevoke() {
        super.onRevoke()
        stopVpnService()
    }

    // ------------------- PlatformInterface implementation -------------------

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    /**
     * protect(fd) keeps this socket's traffic outside the tunnel, so libbox's own connections do
     * not loop back into it. Its boolean result is only logged and does not change what happens
     * next.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        try {
            val result = this.protect(fd)
            Log.d("RalsaVoTunnelService", "protect($fd) = $result")
            LogBuffer.append("protect($fd) = $result")
            
            // Also bind the socket to the underlying network, if any
            val network = underlyingNetwork
            // underlyingNetwork is set only in openTun, so sockets handled before the tunnel
            // exists are protected but not bound.
            if (network != null) {
                try {
                    // ParcelFileDescriptor.fromFd duplicates the descriptor. use therefore closes
                    // only the duplicate and leaves fd open for libbox, while bindSocket on the
                    // duplicate binds the shared socket to the network.
                    val pfd = ParcelFileDescriptor.fromFd(fd)
                    pfd.use { network.bindSocket(it.fileDescriptor) }
                    Log.d("RalsaVoTunnelService", "bindSocket($fd) to $network succeeded")
                } catch (e: Exception) {
                    // Ignore bind errors, protect is primary
                    Log.d("RalsaVoTunnelService", "bindSocket($fd) skipped: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e("RalsaVoTunnelService", "protect($fd) failed with exception", e)
            LogBuffer.append("protect($fd) exception: ${e.message}")
        }
    }

    /**
     * Establishes the tunnel from libbox's options and returns its raw fd. Each error() call
     * throws IllegalStateException back to the caller instead of returning a descriptor.
     */
    override fun openTun(options: TunOptions): Int {
        Log.d("RalsaVoTunnelService", "openTun: mtu=${options.mtu}")
        LogBuffer.append("openTun: mtu=${options.mtu}")
        
        // Check VPN permission
        if (prepare(this) != null) {
            // prepare returns a non-null Intent while the user still has to grant VPN consent to
            // this app, so the tunnel cannot be established yet.
            error("android: missing vpn permission")
        }

        val builder = Builder()
            .setSession("DNS Plus")
            .setMtu(options.mtu)

        // Add IP addresses from options
        val inet4Address = options.inet4Address
        while (inet4Address.hasNext()) {
            val address = inet4Address.next()
            builder.addAddress(address.address(), address.prefix())
        }

        val inet6Address = options.inet6Address
        while (inet6Address.hasNext()) {
            val address = inet6Address.next()
            builder.addAddress(address.address(), address.prefix())
        }

        // Add DNS servers - try to get from options, but fallback to well-known servers
        try {
            // A null or empty value in options adds one fallback server. An exception while
            // reading the options adds two.
            val dns = options.dnsServerAddress
            if (dns != null && dns.value.isNotEmpty()) {
                builder.addDnsServer(dns.value)
                Log.d("RalsaVoTunnelService", "Added DNS server from options: ${dns.value}")
            } else {
                // Fallback to Google DNS
                builder.addDnsServer("8.8.8.8")
                Log.d("RalsaVoTunnelService", "Added fallback DNS server: 8.8.8.8")
            }
        } catch (e: Exception) {
            // Fallback to common DNS servers
            builder.addDnsServer("8.8.8.8")
            builder.addDnsServer("1.1.1.1")
            Log.d("RalsaVoTunnelService", "Added fallback DNS servers due to: ${e.message}")
        }

        // Route all traffic through the tunnel
        builder.addRoute("0.0.0.0", 0)
        // The IPv6 default route is added only on TIRAMISU and above. Below that, this code adds
        // only the IPv4 default route to the tunnel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            builder.addRoute("::", 0)
        }

        // Apply split-tunnel settings from the Flutter preferences
        try {
            // The keys carry the flutter. prefix that the Flutter shared_preferences plugin adds
            // to names it stores in this file. Missing values read as mode off and an empty app
            // list.
            val prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
            val mode = prefs.getString("flutter.split_tunnel_mode", "off") ?: "off"
            val appsCsv = prefs.getString("flutter.split_tunnel_apps_csv", "") ?: ""
            // Splitting, trimming and filtering drop blank entries and this app's own package. "
            // com.a, ,com.b" becomes [com.a, com.b].
            val apps = appsCsv.split(",")
                .map { it.trim() }
                .filter { it.isNotEmpty() && it != packageName }

            // VpnService.Builder cannot mix allowed and disallowed apps. With at least one allowed
            // app, this app stays outside the tunnel because it is never in the list. If every add
            // fails, for example because a package is not installed, disallowing this app keeps
            // its traffic out while every other app uses the tunnel.
            if (mode == "include" && apps.isNotEmpty()) {
                var added = 0
                for (app in apps) {
                    try {
                        builder.addAllowedApplication(app)
                        added++
                    } catch (e: Exception) {
                        LogBuffer.append("split-tunnel allow failed: $app")
                    }
                }
                if (added == 0) {
                    builder.addDisallowedApplication(packageName)
                }
                Log.d("RalsaVoTunnelService", "Split-tunnel include: added=$added of ${apps.size}")
                LogBuffer.append("Split-tunnel include: $apps")
            } else {
                // Reached for off, exclude, any unknown mode and include with an empty list. All
                // of these route every app except this one through the tunnel, and exclude also
                // removes each listed app that the builder accepts.
                builder.addDisallowedApplication(packageName)
                if (mode == "exclude") {
                    for (app in apps) {
                        try {
                            builder.addDisallowedApplication(app)
                        } catch (e: Exception) {
                            LogBuffer.append("split-tunnel disallow failed: $app")
                        }
                    }
                    LogBuffer.append("Split-tunnel exclude: $apps")
                }
                Log.d("RalsaVoTunnelService", "Excluded $packageName from VPN (mode=$mode)")
            }
        } catch (e: Exception) {
            // If include mode already added allowed apps, the addDisallowedApplication below
            // throws UnsupportedOperationException. That exception is swallowed, so the allowed
            // list stays in force.
            Log.e("RalsaVoTunnelService", "split-tunnel apply failed", e)
            LogBuffer.append("split-tunnel apply failed: ${e.message}")
            try {
                builder.addDisallowedApplication(packageName)
            } catch (_: Exception) {}
        }

        // establish returns null when the app is not prepared or the VPN was revoked. The
        // descriptor is stored before network setup, so a failure below still leaves it for stop
        // or replace to close.
        val descriptor = builder.establish()
            ?: error("android: the application is not prepared or is revoked")
        tunDescriptor = descriptor

        // Set underlying network for connectivity
        try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            // Picks the first network in allNetworks order that has INTERNET and no VPN transport.
            // This is like the first pass of detectPhysicalInterface but without its name check,
            // so it can name a different network than the interface injected into the config.
            var physicalNetwork: Network? = null
            
            // Find physical network with INTERNET capability
            for (network in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(network) ?: continue
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    physicalNetwork = network
                    break
                }
            }
            
            if (physicalNetwork != null) {
                underlyingNetwork = physicalNetwork
                setUnderlyingNetworks(arrayOf(physicalNetwork))
                Log.d("RalsaVoTunnelService", "Underlying network: $physicalNetwork")
                LogBuffer.append("Underlying network: $physicalNetwork")
            } else {
                underlyingNetwork = cm.activeNetwork
                // Passing null has the system follow its default network as the tunnel's
                // underlying network. underlyingNetwork still records the current active network
                // for socket binding, and that value can itself be null.
                setUnderlyingNetworks(null)
                Log.d("RalsaVoTunnelService", "Using system default underlying network")
                LogBuffer.append("Underlying: system default (activeNetwork=${cm.activeNetwork})")
            }
        } catch (e: Exception) {
            Log.e("RalsaVoTunnelService", "Failed to set underlying network", e)
            LogBuffer.append("setUnderlyingNetworks error: ${e.message}")
        }

        Log.d("RalsaVoTunnelService", "openTun established, fd=${descriptor.fd}")
        // Only the int fd is returned. The ParcelFileDescriptor stays in tunDescriptor, which
        // keeps the descriptor open until it is closed there.
        return descriptor.fd
    }

    /**
     * Each libbox log line goes to both LogBuffer and logcat.
     */
    override fun writeLog(message: String) {
        LogBuffer.append(message)
        Log.d("RalsaVoTunnelService", "libbox: $message")
    }

    /**
     * Unlike detectPhysicalInterface, this reports every interface the JVM can enumerate, loopback
     * and tunnels included. A failed enumeration yields an empty iterator.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        // Snapshot all interfaces without filtering
        val raw: List<NetworkInterface> = try {
            NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }

        val adapters = raw.map { ni ->
            io.nekohasekai.libbox.NetworkInterface().apply {
                name = ni.name
                try {
                    // If reading the MTU throws, the mtu field is left untouched.
                    mtu = ni.mtu
                } catch (_: Exception) {
                    // ignore
                }

                val addrs = mutableListOf<String>()
                for (ia in ni.interfaceAddresses) {
                    val hostAddr = ia.address.hostAddress
                    if (hostAddr != null) {
                        val cleanAddr = hostAddr.let {
                            if (it.contains('%')) it.substringBefore('%') else it
                        }
                        addrs.add("${cleanAddr}/${ia.networkPrefixLength}")
                    } else {
                        // An address without a host string still adds an entry, so the list keeps
                        // one entry per interface address.
                        addrs.add("")
                    }
                }
                addresses = StringIteratorAdapter(addrs.iterator())
            }
        }

        return NetworkInterfaceIteratorAdapter(adapters.iterator())
    }

    override fun underNetworkExtension(): Boolean = false

    override fun clearDNSCache() {
        // No-op for minimal implementation.
    }

    override fun readWIFIState(): WIFIState? = null

    /**
     * AndroidCAStore lists system CA certificates together with user-installed ones. load(null,
     * null) must run before its aliases can be read.
     */
    @OptIn(ExperimentalEncodingApi::class)
    override fun systemCertificates(): StringIterator {
        val certs = mutableListOf<String>()
        try {
            val keyStore = KeyStore.getInstance("AndroidCAStore")
            keyStore.load(null, null)
            val aliases = keyStore.aliases()
            while (aliases.hasMoreElements()) {
                val alias = aliases.nextElement()
                val cert = keyStore.getCertificate(alias)
                cert?.let {
                    // Kotlin's default Base64 writes no line breaks, so each PEM block holds the
                    // whole DER body on one line between its markers.
                    val encoded = Base64.encode(it.encoded)
                    val pem = "-----BEGIN CERTIFICATE-----\n$encoded\n-----END CERTIFICATE-----"
                    certs.add(pem)
                }
            }
        } catch (e: Exception) {
            // A failure part way through still returns the certificates collected so far. A
            // failure in getInstance or load returns an empty iterator.
            Log.e("RalsaVoTunnelService", "Failed to load system certificates", e)
        }
        return StringIteratorAdapter(certs.iterator())
    }

    override fun localDNSTransport(): LocalDNSTransport? = null

    /**
     * libbox notifications are only written to logcat. Nothing is posted to the system tray.
     */
    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) {
        try {
            Log.d("RalsaVoTunnelService", "libbox notification: ${notification.title} - ${notification.body}")
        } catch (_: Exception) {}
    }

    /**
     * connectivityManager must be set before the initial scan, because reportInterfaceFromNetwork
     * returns early while it is null. The scan reports at most one network, the first one with
     * INTERNET and no VPN transport.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        Log.d("RalsaVoTunnelService", "startDefaultInterfaceMonitor called")
        LogBuffer.append("startDefaultInterfaceMonitor: starting")
        interfaceListener = listener
        // The reset guarantees the first report after each monitor start goes through. Every
        // reported index is at least 1, so it can never equal this reset value of 0.
        defaultInterfaceName = ""
        defaultInterfaceIndex = 0
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager = cm
        
        // Report initial underlying network
        try {
            // Report the first non-VPN network with internet
            for (network in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(network) ?: continue
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    reportInterfaceFromNetwork(network, listener)
                    break
                }
            }
        } catch (e: Exception) {
            Log.e("RalsaVoTunnelService", "Error scanning initial networks", e)
        }
        
        // Register for network changes
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        
        // The request requires INTERNET and NOT_VPN, matching the filter of the initial scan. The
        // callback receives this service, the same listener and the same manager.
        networkCallback = NetworkChangeCallback(this, listener, cm)
        
        try {
            // A registration failure is only logged, and networkCallback stays set.
            // closeDefaultInterfaceMonitor then tries to unregister it inside its own catch.
            cm.registerNetworkCallback(request, networkCallback!!)
            Log.d("RalsaVoTunnelService", "Network callback registered successfully")
        } catch (e: Exception) {
            Log.e("RalsaVoTunnelService", "Failed to register network callback", e)
        }
    }

    /**
     * Unregisters the callback and drops it. A repeat call finds networkCallback null and only
     * logs.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        Log.d("RalsaVoTunnelService", "closeDefaultInterfaceMonitor called")
        try {
            networkCallback?.let { callback ->
                connectivityManager?.unregisterNetworkCallback(callback)
            }
        } catch (e: Exception) {
            Log.e("RalsaVoTunnelService", "Error unregistering network callback", e)
        }
        networkCallback = null
    }

    /**
     * Every lookup throws, so no connection is resolved to an owning app here. The uid and package
     * lookups below always answer with fixed values.
     */
    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): Int {
        throw IllegalStateException("android: connection owner lookup not supported in this build")
    }

    override fun packageNameByUid(uid: Int): String = ""

    override fun uidByPackageName(packageName: String): Int = 0

    override fun useProcFS(): Boolean = false

    override fun includeAllNetworks(): Boolean = false

    /**
     * Sends a network's interface name and index to the listener. It skips networks without link
     * properties or a name, tun or tap names, and a pair equal to the last one sent. The index
     * lookup tries getByName, then a full enumeration, then settles on 1, so the index passed is
     * always at least 1. Any exception is logged, not rethrown.
     */
    fun reportInterfaceFromNetwork(network: Network, listener: InterfaceUpdateListener) {
        try {
            val cm = connectivityManager ?: return
            val lp = cm.getLinkProperties(network)
            if (lp == null) {
                Log.w("RalsaVoTunnelService", "No LinkProperties for network $network")
                return
            }

            val ifaceName = lp.interfaceName
            if (ifaceName == null) {
                Log.w("RalsaVoTunnelService", "No interfaceName in LinkProperties for network $network")
                return
            }
            
            // Skip VPN tunnel interfaces
            if (ifaceName.startsWith("tun") || ifaceName.startsWith("tap")) {
                Log.w("RalsaVoTunnelService", "Skipping VPN interface: $ifaceName")
                return
            }

            // Try multiple methods to get interface index
            var ifaceIndex = 0
            
            // Method 1: Direct NetworkInterface.getByName
            try {
                ifaceIndex = NetworkInterface.getByName(ifaceName)?.index ?: 0
            } catch (e: Exception) {
                Log.w("RalsaVoTunnelService", "getByName($ifaceName) failed: ${e.message}")
            }
            
            // Method 2: Fallback - enumerate all interfaces and match by name
            if (ifaceIndex <= 0) {
                try {
                    val allInterfaces = NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()
                    val matchedIface = allInterfaces.find { it.name == ifaceName }
                    ifaceIndex = matchedIface?.index ?: 0
                    Log.d("RalsaVoTunnelService", "Fallback interface lookup for $ifaceName: index=$ifaceIndex")
                } catch (e: Exception) {
                    Log.w("RalsaVoTunnelService", "Interface enumeration failed: ${e.message}")
                }
            }
            
            // Method 3: If still 0, fall back to index 1
            if (ifaceIndex <= 0) {
                ifaceIndex = 1
                Log.w("RalsaVoTunnelService", "Using fallback index=1 for $ifaceName")
                LogBuffer.append("WARNING: Using fallback index=1 for $ifaceName")
            }

            // Skip if same as previous
            if (ifaceName == defaultInterfaceName && ifaceIndex == defaultInterfaceIndex) {
                return
            }

            // Example: after wlan0 with index 30 has been sent, another wlan0/30 report returns
            // above, while a switch to rmnet_data0/12 is sent. Both fields are updated before the
            // listener call, so the pair is recorded even if the listener throws.
            defaultInterfaceName = ifaceName
            defaultInterfaceIndex = ifaceIndex
            Log.d("RalsaVoTunnelService", ">>> Reporting interface to libbox: $ifaceName (index=$ifaceIndex)")
            LogBuffer.append("Interface: $ifaceName (index=$ifaceIndex)")
            listener.updateDefaultInterface(ifaceName, ifaceIndex, false, false)
        } catch (e: Exception) {
            Log.e("RalsaVoTunnelService", "Error reporting interface from network $network", e)
        }
    }
}
