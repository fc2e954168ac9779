/* Stand-in for sing-box's libbox (io.nekohasekai.libbox), which no registry here serves: see README. */
package io.nekohasekai.libbox;

/** A DNS transport the app offers to the engine. */
public interface LocalDNSTransport {
}
