/* Stand-in for sing-box's libbox (io.nekohasekai.libbox), which no registry here serves: see README. */
package io.nekohasekai.libbox;

import java.io.File;

/** The library's entry points. */
public final class Libbox {
  private static volatile String locale = "";
  private Libbox() {
  }
  public static void setLocale(String locale) {
    Libbox.locale = locale;
  }
  /** Takes the base, working and temp folders, making the working and temp ones where missing. */
  public static void setup(SetupOptions options) throws Exception {
    // basePath and fixAndroidStack are stored but ignored here, though libbox's setup uses them.
    for (String path : new String[] {options.workingPath, options.tempPath}) {
      File folder = new File(path);
      if (!folder.isDirectory() && !folder.mkdirs()) throw new Exception("setup: cannot create " + path);
    }
  }
  /** Parses the config; refuses malformed JSON and inbound or outbound types this engine cannot serve. */
  public static BoxService newService(String configContent, PlatformInterface platform) throws Exception {
    return new BoxService(configContent, platform);
  }
}
