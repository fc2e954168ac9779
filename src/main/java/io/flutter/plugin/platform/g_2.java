/*
 * Starts the given service in the foreground under notification id 2 with the system-exempted
 * type; AppTestBase.notificationText reads that same id.
 */
package io.flutter.plugin.platform;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** Puts a service in the foreground on API 34+, which wants a foreground-service type. */
public final class g_2 {
  private g_2() {
  }
  public static void u(Service service, Notification notification) {
    service.startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
  }
}
