package expo.modules.nearbybridge

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

object ForegroundNotificationHelper {
  // The ongoing call notification, id 7216, as a phone-call foreground service.
  fun start(service: Service, notification: Notification) = service.startForeground(7216, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
}
