/*
 * Static helpers for Notification.Builder calls from API 26 on: createBuilder binds a new builder
 * to the tunnel channel, and the rest each set one value on the caller's builder.
 */
package api26;

import android.app.Notification;
import android.content.Context;

import channels.NotificationChannels;

/** Notification.Builder settings that need API 26, each left at its default. */
public final class NotificationApi26 {
  private NotificationApi26() {
  }
  public static Notification.Builder createBuilder(Context context) {
    // Must match the channel that NotificationChannels.buildChannel creates; on API 26 and later a
    // notification for an unknown channel is not shown.
    return new Notification.Builder(context, NotificationChannels.TUNNEL_CHANNEL_ID);
  }
  public static void setNoBadgeIcon(Notification.Builder builder) {
    builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
  }
  public static void clearSettingsText(Notification.Builder builder) {
    builder.setSettingsText(null);
  }
  public static void clearShortcutId(Notification.Builder builder) {
    builder.setShortcutId(null);
  }
  public static void clearTimeout(Notification.Builder builder) {
    builder.setTimeoutAfter(0);
  }
  public static void alertWholeGroup(Notification.Builder builder) {
    builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
  }
}
