/*
 * Runs a ServerLatencyProbe on the IO dispatcher and passes the resulting latency, which may be
 * -1, to the callback's c method, or an error code and message to its a method if an exception
 * escapes.
 */
package app.ralsavo

import E0.k
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.evdevel.app.MainActivity

/**
 * Handles URL test operations for latency measurement.
 */
internal class UrlTestTask(
    private val activity: MainActivity,
    private val hostname: String,
    private val config: String,
    private val timeoutMs: Long,
    private val url: String,
    private val callback: k
) {

    suspend fun run() {
        try {
            Log.d("MainActivity", "Starting URL test for hostname: $hostname")
            val appCtx = activity.applicationContext
            // The probe's blocking socket, process and reachability calls run on Dispatchers.IO
            // rather than on the caller's dispatcher.
            val latency = withContext(Dispatchers.IO) {
                ServerLatencyProbe(configJson = config, hostname = hostname, timeoutMs = timeoutMs, appContext = appCtx).probe()
            }
            Log.d("MainActivity", "URL test result: ${latency}ms")
            callback.c(latency)
        } catch (e: Exception) {
            Log.e("MainActivity", "URL test failed: ${e.message}", e)
            callback.a("URL_TEST_ERROR", e.message, null)
        }
    }
}
