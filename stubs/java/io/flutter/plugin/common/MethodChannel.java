/* Stand-in for Flutter's Android embedding, a host program that no registry here serves: see README. */
package io.flutter.plugin.common;

import F0.m_2;

public final class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;
  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }
  /**
   * A null handler throws here, while Flutter's unregisters the channel.
   */
  public void setMethodCallHandler(m_2 handler) {
    messenger.setMethodCallHandler(name, handler);
  }
}
