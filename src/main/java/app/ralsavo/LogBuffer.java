package app.ralsavo;

import java.util.ArrayList;

/** Bounded in-memory buffer of recent timestamped log lines. */
public final class LogBuffer {
  public static final LogBuffer INSTANCE = new LogBuffer();
  public static final ArrayList entries = new ArrayList();
  public static synchronized void append(String line) {
    entries.add(System.currentTimeMillis() + ": " + line);
    // Caps the buffer at 500 lines by dropping the oldest line after each add.
    if (entries.size() > 500) entries.remove(0);
  }
}
