/*
 * Skips blank lines and lines starting with #, then splits each line into at most three fields and
 * prints the call sent and the Reply's text.
 */
package me.evdevel.app

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start here (not a test): launches MainActivity under Robolectric, sends each call of
 * the file named by -Dcalls (a line: channel method [arguments as JSON]) as the Dart side would,
 * and prints each reply.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val host = AppHost()
        val calls = File(System.getProperty("calls") ?: error("name a calls file with -Dcalls=FILE"))
        for (line in calls.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            // limit = 3 keeps spaces inside the JSON: singbox start {"config": "a b"} gives
            // singbox, start and the whole JSON.
            val parts = line.split(Regex("\\s+"), limit = 3)
            val arguments = parts.getOrNull(2)?.let { AppHost.arguments(it) }
            println(">> ${parts[0]} ${parts[1]}")
            println("<< ${host.call(parts[0], parts[1], arguments)}")
        }
    }
}
