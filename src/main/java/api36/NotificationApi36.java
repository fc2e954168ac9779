/*
 * A non-instantiable holder of one static hook that callers apply to their Notification.Builder.
 */
package api36;

import android.app.Notification;

/** Notification.Builder settings of API 36; this build compiles against 35, which has none of them. */
public final class NotificationApi36 {
  private NotificationApi36() {
  }
  public static void applyOption(Notification.Builder builder) {
  }
}
