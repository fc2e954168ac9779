/* Stand-in for Flutter's Android embedding, a host program that no registry here serves: see README. */
package io.flutter.plugin.common;

import A2.b_2;
import E0.k;
import F0.m_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Carries method calls between the Dart side and the channels' handlers. */
public final class BinaryMessenger {
  private final Map<String, m_2> handlers = new ConcurrentHashMap<>();
  /**
   * Flutter's BinaryMessenger is an interface passing ByteBuffers; this one routes decoded calls.
   */
  void setMethodCallHandler(String channel, m_2 handler) {
    handlers.put(channel, handler);
  }
  /** The Dart side's call: a channel without a handler answers not implemented, as Flutter does. */
  public void send(String channel, b_2 call, k result) {
    m_2 handler = handlers.get(channel);
    if (handler == null) result.b();
    else handler.k(call, result);
  }
}
