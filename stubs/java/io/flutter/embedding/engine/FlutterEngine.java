/* Stand-in for Flutter's Android embedding, a host program that no registry here serves: see README. */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Needs no Context here, unlike Flutter's FlutterEngine.
 */
public final class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }
}
