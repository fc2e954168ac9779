/* Stand-in for Flutter's Android embedding, a host program that no registry here serves: see README. */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/** An Activity that makes a FlutterEngine and lets the app configure it. */
public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine();
    configureFlutterEngine(flutterEngine);
  }
  /**
   * Empty here; Flutter's FlutterActivity registers the generated plugins by default.
   */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
  }
  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }
}
