/*
 * Hosts the Flutter side and binds each word of channelWords to its own VpnMethodHandler, keyed by
 * the word's index. While VPN consent is pending, the config and reply wait in the pending fields.
 * onActivityResult answers the reply, first starting RalsaVoTunnelService for request 102, then
 * clears the fields.
 */
package me.evdevel.app

import E0.k
import android.content.Intent
import android.os.Build
import app.ralsavo.LogBuffer
import app.ralsavo.VpnMethodHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    companion object {
        /** The DNS servers last set over the channel; getDnsServers answers them. */
        @Volatile
        var dnsServers: List<String> = emptyList()

        /** One channel per caseId of VpnMethodHandler, in caseId order. */
        val channelWords = listOf("wireguard", "openvpn", "singbox", "installer", "apps")
    }

    /** Parked while the VPN consent screen (request 100) is up. */
    var pendingConfig: String? = null
    /**
     * Answered at most once: onActivityResult and clearVpnState both reset it to null, so a later
     * result finds no reply to answer again.
     */
    var pendingResult: k? = null

    /** Parked while the VPN consent screen (request 102) is up. */
    var pendingRalsaVoConfig: String? = null
    var pendingRalsaVoResult: k? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The index is the caseId, so reordering channelWords changes which handler case each
        // channel name reaches.
        channelWords.forEachIndexed { caseId, word ->
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "me.evdevel.app/$word")
                .setMethodCallHandler(VpnMethodHandler(this, caseId))
        }
    }

    /** Ends the consent flow that VpnMethodHandler started, answering the parked result. */
    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Anything but RESULT_OK, such as RESULT_CANCELED when the user backs out, counts as
        // refusal.
        val granted = resultCode == RESULT_OK
        when (requestCode) {
            100 -> {
                // Request 100 starts no service here; the parked config is only dropped.
                if (granted) pendingResult?.c(true)
                else pendingResult?.a("PERMISSION_DENIED", "VPN permission denied", null)
                pendingConfig = null
                pendingResult = null
            }
            102 -> {
                val config = pendingRalsaVoConfig
                // A granted result with no parked config is answered as a refusal, so the reply
                // never stays pending.
                if (granted && config != null) {
                    startRalsaVo(config)
                    pendingRalsaVoResult?.c(true)
                } else {
                    pendingRalsaVoResult?.a("PERMISSION_DENIED", "VPN permission denied", null)
                }
                pendingRalsaVoConfig = null
                pendingRalsaVoResult = null
            }
        }
    }

    fun startRalsaVo(config: String) {
        val intent = Intent(this, RalsaVoTunnelService::class.java).apply {
            action = "START"
            putExtra("config", config)
        }
        // From API 26, startForegroundService lets a background start through, and the service
        // must then call startForeground soon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent) else startService(intent)
    }

    /** The OpenVPN engine is not part of this project: the applied servers are recorded in the log. */
    fun applyDnsServers(servers: List<String>) {
        LogBuffer.append("OpenVPN DNS servers applied: $servers")
    }

    fun clearVpnState() {
        pendingConfig = null
        pendingResult = null
        pendingRalsaVoConfig = null
        pendingRalsaVoResult = null
    }
}
