/* Stand-in for Flutter's Android embedding, a host program that no registry here serves: see README. */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

/** Runs the Dart side; here it only holds the messenger the Dart side talks through. */
public final class DartExecutor {
  /**
   * A concrete class here; Flutter's BinaryMessenger is an interface.
   */
  private final BinaryMessenger binaryMessenger = new BinaryMessenger();
  public BinaryMessenger getBinaryMessenger() {
    return binaryMessenger;
  }
}
