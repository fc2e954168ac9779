/* Stand-in for sing-box's libbox (io.nekohasekai.libbox), which no registry here serves: see README. */
package io.nekohasekai.libbox;

/** A notification the engine asks the app to show. */
public final class Notification {
  public String title;
  public String body;
}
