/*
 * Works only inside onStartCommand, so each start repeats the take-over and then stops the
 * service.
 */
package me.evdevel.app

import android.content.Intent
import android.net.VpnService
import android.util.Log

/**
 * Takes the VPN slot from any other VPN: establishing a tunnel makes the system revoke the one
 * running, then the tunnel is closed at once and the service stops itself.
 */
class RevokeVpnService : VpnService() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // establish returns null when VPN consent has not been given; close is then skipped
            // and the service still stops.
            Builder()
                .setSession("revoke")
                .addAddress("10.255.255.1", 32)
                .establish()
                ?.close()
        } catch (e: Exception) {
            Log.e("RevokeVpnService", "Could not take the VPN slot", e)
        }
        stopSelf()
        return START_NOT_STICKY
    }
}
