/*
 * Each test serves a loopback socket from a daemon thread that records each connection's first
 * line in requests and answers 204. It then calls urlTest on the singbox channel with timeout 3000
 * and checks for a positive reply and for what reached the server.
 */
package me.evdevel.app

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class UrlTestTest : AppTestBase() {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /** The first line each connection to [server] sent, "" when it sent none. */
    private val requests = CopyOnWriteArrayList<String>()

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                // closeServer makes accept throw; runCatching turns that into null and ends the
                // loop.
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                socket.use {
                    // A client that sends nothing is recorded as empty after at most 500 ms rather
                    // than holding the loop.
                    it.soTimeout = 500
                    requests.add(runCatching { it.getInputStream().bufferedReader().readLine() }.getOrNull() ?: "")
                    it.getOutputStream().write("HTTP/1.1 204 No Content\r\n\r\n".toByteArray())
                }
            }
        }
    }

    @After
    fun closeServer() = server.close()

    private fun urlTest(config: String, hostname: String = "") =
        host.call("singbox", "urlTest", mapOf("config" to config, "timeout" to 3000, "hostname" to hostname))

    @Test
    fun urlTestProbesThroughTheEnginesSocksInbound() {
        val config = """{"outbounds":[{"type":"direct","override_address":"127.0.0.1","override_port":${server.localPort}}]}"""
        assertTrue((urlTest(config).value as Int) > 0)
        // A GET line shows the probe passed through the engine to the override address and port.
        assertTrue(requests.single().startsWith("GET / HTTP/1.1"))
    }

    @Test
    fun aProtocolTheEngineRefusesFallsBackToTcpToTheServer() {
        val config = """{"outbounds":[{"type":"hysteria2","server":"127.0.0.1","server_port":${server.localPort}}]}"""
        assertTrue((urlTest(config).value as Int) > 0)
        // One connection with no request line: the fallback only opened TCP to server_port.
        assertEquals(listOf(""), requests)
    }

    @Test
    fun aTunneledHostThatRefusesIsAccepted() {
        val closedPort = ServerSocket(0).use { it.localPort }
        val config = """{"outbounds":[{"type":"hysteria2","server":"127.0.0.1","server_port":$closedPort}]}"""
        // The port is closed, yet with a hostname the probe still counts as success, logged under
        // the tag RalsaVoUrlTest.
        assertTrue((urlTest(config, hostname = "ir-1.example").value as Int) > 0)
        assertTrue(ShadowLog.getLogsForTag("RalsaVoUrlTest").any { "tunneled server - accepted" in it.msg })
    }

    @Test
    fun urlTestWithoutConfigIsInvalid() {
        assertEquals("INVALID_CONFIG", host.call("singbox", "urlTest").error)
    }
}
