/*
 * Describes the tunnel's notification channel: buildChannel makes it under TUNNEL_CHANNEL_ID, the
 * id NotificationApi26.createBuilder binds builders to, and the caller must register it with
 * NotificationManager before posting.
 */
package channels;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/** The tunnel's notification channel. */
public final class NotificationChannels {
  public static final String TUNNEL_CHANNEL_ID = "evdevel_tunnel_channel";
  private NotificationChannels() {
  }
  /** The tunnel channel belongs to no group, so there is no group to create. */
  public static void ensureGroup() {
  }
  public static NotificationChannel buildChannel() {
    // IMPORTANCE_LOW shows the notification without sound.
    return new NotificationChannel(TUNNEL_CHANNEL_ID, "DNS Plus", NotificationManager.IMPORTANCE_LOW);
  }
  /** The caller hands the channel to NotificationManager; it needs nothing more. */
  public static void register(NotificationChannel channel) {
  }
}
