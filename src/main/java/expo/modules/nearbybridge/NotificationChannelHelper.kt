package expo.modules.nearbybridge

import android.os.Build

object NotificationChannelHelper {
  // Notification channels are there from Android O on.
  fun ensureSupported() = check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { "Notification channels need Android 8 or later" }
}
