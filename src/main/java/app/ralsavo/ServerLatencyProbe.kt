/*
 * Estimates round-trip latency in milliseconds to the server named in a JSON config string,
 * returning -1 when it judges the server unreachable. probe reads the address and port out of the
 * raw text with regexes, then tries the URL test under UrlTester's shared semaphore, then timed
 * TCP connects, then a shell ping followed by InetAddress.isReachable. Later stages run only when
 * earlier ones give no result, and TCP and ping results are raised to at least 1 so a positive
 * value means reachable.
 */
package app.ralsavo

import android.content.Context
import android.util.Log
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.sync.withPermit

/**
 * Measures server latency using a three-tier strategy:
 * 1. Proxy URL test (via [UrlTester])
 * 2. TCP socket connection to the server port, then ports 443 and 80
 * 3. ICMP ping fallback
 */
internal class ServerLatencyProbe(
    private val configJson: String,
    private val hostname: String,
    private val timeoutMs: Long,
    private val appContext: Context
) {

    /**
     * Any URL test value other than Int.MIN_VALUE is returned as is, negative ones included; only
     * that value or a thrown exception moves on to TCP. With timeoutMs 10000 the URL test gets
     * 8000 ms and each TCP connect gets 4000 ms; with 3000 both get 3000.
     */
    suspend fun probe(): Int {
        val serverAddress = extractServerAddress()
        val serverPort = extractServerPort()
        // For hosts with these prefixes a TCP refusal counts as reachable and ICMP is never tried.
        val isTunneledHost = hostname.startsWith("ir-") || hostname.startsWith("tn-")

        Log.d("RalsaVoUrlTest", "Testing connectivity to $serverAddress:$serverPort (hostname: $hostname)")

        try {
            // URL tests run one at a time
            val urlTestLatency = UrlTester.semaphore.withPermit {
                UrlTester.runUrlTest(appContext, configJson, minOf(timeoutMs.toInt(), 8000))
            }
            if (urlTestLatency != Int.MIN_VALUE) {
                Log.d("RalsaVoUrlTest", "Hysteria urlTest for $serverAddress:$serverPort = ${urlTestLatency}ms")
                return urlTestLatency
            }
            Log.w("RalsaVoUrlTest", "Hysteria urlTest infra failed for $serverAddress:$serverPort -> TCP fallback")
        } catch (e: Exception) {
            Log.e("RalsaVoUrlTest", "Hysteria urlTest error for $serverAddress:$serverPort: ${e.message}")
        }

        // Reached only after the URL test gave no result; a config lacking a server or server_port
        // yields -1 without any network probing.
        if (serverAddress.isEmpty() || serverPort == 0) return -1

        var latency = -1
        var reachable = false
        // Holds the shortest refusal time seen across ports; it and isTimeout only choose which
        // log line is written.
        var rstLatency = Int.MAX_VALUE
        var isTimeout = false

        // Ports are tried in this order and the loop stops at the first one that counts as
        // reachable.
        val testPorts = listOf(serverPort, 443, 80)
        val timeout = minOf(timeoutMs.toInt(), 4000)

        /** Connect timeout, capped at 4000 ms. */
        fun socketTimeoutMs(): Int = minOf(timeout, 4000)

        for (port in testPorts) {
            // Building InetSocketAddress from a host name resolves it, so the timed span can
            // include a name lookup.
            val start = System.currentTimeMillis()
            try {
                val socket = Socket()
                socket.connect(InetSocketAddress(serverAddress, port), socketTimeoutMs())
                val lat = (System.currentTimeMillis() - start).toInt()
                socket.close()

                Log.d("RalsaVoUrlTest", "TCP connected to $serverAddress:$port in ${lat}ms")
                // A 0 ms connect is reported as 1 so that any positive value can be treated as
                // success.
                latency = if (lat > 0) lat else 1
                reachable = true
                break
            } catch (e: ConnectException) {
                val rstTime = (System.currentTimeMillis() - start).toInt()
                if (!isTunneledHost) {
                    Log.d("RalsaVoUrlTest", "TCP connection refused on $serverAddress:$port (direct server): ${rstTime}ms")
                    if (rstTime < rstLatency) rstLatency = rstTime
                } else {
                    Log.d("RalsaVoUrlTest", "TCP connection refused on $serverAddress:$port (tunneled server - accepted): ${rstTime}ms")
                    latency = if (rstTime > 0) rstTime else 1
                    reachable = true
                    break
                }
            } catch (e: SocketTimeoutException) {
                Log.d("RalsaVoUrlTest", "TCP timeout on $serverAddress:$port")
                isTimeout = true
            } catch (e: Exception) {
                Log.e("RalsaVoUrlTest", "TCP test failed on $serverAddress:$port: ${e.message}")
            }
        }

        // reachable is set only on success: a completed connect, or a refusal from a tunneled
        // host.
        if (!reachable) {
            if (isTunneledHost) {
                Log.d("RalsaVoUrlTest", "All TCP tests failed for tunneled server $serverAddress")
            } else {
                // shellPing returns null on any failure, which hands off to inetPing; inetPing
                // returns -1 on failure.
                val icmpLat = shellPing(serverAddress) ?: inetPing(serverAddress)
                // Only replies faster than 500 ms count: a 620 ms ping leaves latency at -1.
                if (icmpLat > 0 && icmpLat < 500) {
                    Log.d("RalsaVoUrlTest", "ICMP succeeded for $serverAddress: ${icmpLat}ms (TCP had RST=${rstLatency != Int.MAX_VALUE}, Timeout=$isTimeout)")
                    latency = icmpLat
                } else {
                    if (rstLatency != Int.MAX_VALUE) {
                        Log.d("RalsaVoUrlTest", "RST received (${rstLatency}ms) and ICMP failed for $serverAddress - Offline")
                    } else {
                        Log.d("RalsaVoUrlTest", "TCP timeout and ICMP failed for $serverAddress - Offline")
                    }
                }
            }
        }

        if (latency > 0) Log.d("RalsaVoUrlTest", "TCP fallback succeeded: ${latency}ms")
        return latency
    }

    /**
     * Plain regex over the raw text rather than JSON parsing, so the first "server" string value
     * anywhere wins; the closing quote in the pattern keeps it from matching the server_port key.
     * Returns an empty string when absent.
     */
    private fun extractServerAddress(): String {
        val regex = Regex(""""server"\s*:\s*"([^"]+)"""")
        val match = regex.find(configJson)
        return match?.groupValues?.get(1) ?: ""
    }

    /**
     * Takes the first run of digits after server_port; a missing key or a number too large for Int
     * gives 0.
     */
    private fun extractServerPort(): Int {
        val regex = Regex(""""server_port"\s*:\s*(\d+)""")
        val match = regex.find(configJson)
        return match?.groupValues?.get(1)?.toIntOrNull() ?: 0
    }

    private fun shellPing(address: String): Int? {
        return try {
            // Evaluates to 2, passed as ping's -W argument.
            val timeoutSeconds = maxOf(1, 2000 / 1000)
            val start = System.currentTimeMillis()
            val process = Runtime.getRuntime().exec(arrayOf("ping", "-c", "1", "-W", "$timeoutSeconds", address))
            val exitCode = process.waitFor()
            val elapsed = (System.currentTimeMillis() - start).toInt()

            if (exitCode == 0) {
                // Output that cannot be read falls back to the elapsed time
                val timeMatch = try {
                    val reader = process.inputStream.bufferedReader()
                    val output = reader.readText()
                    // Matches forms like time=12.3 ms or time<1 ms; the number is truncated, so
                    // 0.4 becomes 0 and is then raised to 1.
                    Regex("""time[=<]([\d.]+)\s*ms""").find(output)
                } catch (e: Exception) {
                    null
                }
                if (timeMatch != null) {
                    val parsed = timeMatch.groupValues[1].toFloatOrNull()?.toInt() ?: elapsed
                    Log.d("RalsaVoUrlTest", "Shell ping to $address: ${parsed}ms (from output)")
                    if (parsed > 0) parsed else 1
                } else {
                    Log.d("RalsaVoUrlTest", "Shell ping to $address: ${elapsed}ms (elapsed)")
                    // This fallback time covers process start-up as well as the ping itself.
                    if (elapsed > 0) elapsed else 1
                }
            } else {
                Log.d("RalsaVoUrlTest", "Shell ping to $address failed with exit code $exitCode")
                // A non-zero exit yields null so the caller tries inetPing.
                null
            }
        } catch (e: Exception) {
            Log.e("RalsaVoUrlTest", "Shell ping failed: ${e.message}")
            null
        }
    }

    private fun inetPing(address: String): Int {
        return try {
            val inetAddr = InetAddress.getByName(address)
            // The clock starts after name resolution, so only the reachability check is timed,
            // bounded by 2000 ms.
            val start = System.currentTimeMillis()
            val isReachable = inetAddr.isReachable(2000)
            val elapsed = (System.currentTimeMillis() - start).toInt()

            if (isReachable) {
                Log.d("RalsaVoUrlTest", "InetAddress ping to $address: ${elapsed}ms")
                if (elapsed > 0) elapsed else 1
            } else {
                Log.d("RalsaVoUrlTest", "InetAddress ping to $address failed")
                -1
            }
        } catch (e: Exception) {
            Log.e("RalsaVoUrlTest", "InetAddress ping failed: ${e.message}")
            -1
        }
    }
}
