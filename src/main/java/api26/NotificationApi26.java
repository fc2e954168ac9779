package api26;

import android.app.Notification;
import android.content.Context;

import channels.NotificationChannels;

/** Notification.Builder settings that need API 26, each left at its default. */
public final class NotificationApi26 {
  private NotificationApi26() {
  }
  public static Notification.Builder createBuilder(Context context) {
    return new Notification.Builder(context, NotificationChannels.TUNNEL_CHANNEL_ID);
  }
  public static void applyOption1(Notification.Builder builder) {
    builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
  }
  public static void applyOption2(Notification.Builder builder) {
    builder.setSettingsText(null);
  }
  public static void applyOption3(Notification.Builder builder) {
    builder.setShortcutId(null);
  }
  public static void applyOption4(Notification.Builder builder) {
    builder.setTimeoutAfter(0);
  }
  public static void applyOption5(Notification.Builder builder) {
    builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
  }
}
