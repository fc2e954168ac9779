/*
 * Drives MainActivity as the Dart side would. call sends through the engine's messenger with a k
 * that records the reply, then repeats playAndroid until a reply arrives. playAndroid idles the
 * main looper, answers activities started for a result as the consent screen, and hands each
 * started service to deliver.
 */
package me.evdevel.app

import A2.b_2
import E0.k
import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/**
 * Plays the host around MainActivity under Robolectric: the Dart side sends method calls over the
 * channels, and Android's part is played while a reply is awaited (VPN consent, starting the
 * services that were started, the main looper).
 */
class AppHost(var grantConsent: Boolean = true) {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val services = mutableMapOf<Class<*>, ServiceController<out Service>>()

    /** Sends [method] to channel me.evdevel.app/[channel] and waits for its reply. */
    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply {
        val reply = AtomicReference<Reply>()
        activity.flutterEngine.dartExecutor.binaryMessenger.send(
            "me.evdevel.app/$channel", b_2(method, arguments), object : k {
                override fun a(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    reply.set(Reply(null, errorCode, errorMessage))
                // A reply through b is recorded as NOT_IMPLEMENTED, the code that ChannelsTest
                // checks for unknown methods.
                override fun b() = reply.set(Reply(null, "NOT_IMPLEMENTED", null))
                override fun c(result: Any?) = reply.set(Reply(result, null, null))
            })
        // The deadline is wall-clock. Each round idles Robolectric's clock 50 ms and sleeps 5 ms
        // of real time, so after about 60 s with no reply, error throws naming the channel and
        // method.
        val deadline = System.currentTimeMillis() + 60_000
        do {
            playAndroid()
            if (reply.get() == null) Thread.sleep(5)
        } while (reply.get() == null && System.currentTimeMillis() < deadline)
        return reply.get() ?: error("no reply to $channel $method")
    }

    fun playAndroid() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val shadowActivity = shadowOf(activity)
        // Any activity started for a result is treated as the consent screen. Granting first makes
        // prepare return null, so later prepare calls see consent as given.
        shadowActivity.nextStartedActivityForResult?.let {
            if (grantConsent) ShadowVpnService.setPrepareResult(null)
            val code = if (grantConsent) Activity.RESULT_OK else Activity.RESULT_CANCELED
            shadowActivity.receiveResult(it.intent, code, null)
        }
        val application = shadowOf(activity.application)
        // Repeats until none is left, so services started while delivering are played in the same
        // round.
        while (true) deliver(application.nextStartedService ?: break)
    }

    /** Android's part of startService: one instance per service, destroyed once it stops itself. */
    fun deliver(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Service>
        // One controller per class: a second START reaches the same instance, and create runs only
        // for a new one.
        val controller = services.getOrPut(type) { Robolectric.buildService(type, intent).create() }
        controller.get().onStartCommand(intent, 0, 1)
        if (shadowOf(controller.get()).isStoppedBySelf) {
            // Dropping it on stopSelf makes service() answer null and lets the next start create a
            // fresh instance.
            services.remove(type)?.destroy()
        }
    }

    fun <T : Service> service(type: Class<T>): T? = type.cast(services[type]?.get())

    data class Reply(val value: Any?, val error: String?, val message: String?) {
        override fun toString() = if (error == null) "success: $value" else "$error: $message"
    }

    companion object {
        /** A JSON object as the Dart side's arguments map: objects become maps, arrays lists. */
        fun arguments(json: String): Map<String, Any?> {
            @Suppress("UNCHECKED_CAST")
            return fromJson(JSONObject(json)) as Map<String, Any?>
        }

        /**
         * Recursive, so nested values convert too: {"a":[1,null]} becomes a map from a to the list
         * 1, null.
         */
        private fun fromJson(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }
    }
}
