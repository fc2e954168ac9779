/*
 * Static, non-instantiable helpers for the two Notification.Builder calls of API 29, each setting
 * one value in place on the caller's builder.
 */
package api29;

import android.app.Notification;

/** Notification.Builder settings that need API 29, each left at its default. */
public final class NotificationApi29 {
  private NotificationApi29() {
  }
  public static void allowContextualActions(Notification.Builder builder) {
    builder.setAllowSystemGeneratedContextualActions(true);
  }
  public static void clearBubbleMetadata(Notification.Builder builder) {
    builder.setBubbleMetadata(null);
  }
}
