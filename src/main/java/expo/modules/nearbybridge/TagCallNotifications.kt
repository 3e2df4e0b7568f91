package expo.modules.nearbybridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

// The channel of the ongoing call notification.
object TagCallNotifications {
  const val CHANNEL_ID = "tag-call-ongoing"

  fun createChannel() = NotificationChannel(CHANNEL_ID, "TAG calls", NotificationManager.IMPORTANCE_LOW)

  // The ongoing call shows quietly and in full on the lock screen; the ringing alert has its own sound.
  fun configureChannel(channel: NotificationChannel) {
    channel.description = "Calls in progress"
    channel.setSound(null, null)
    channel.enableVibration(false)
    channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
  }

  fun builder(context: Context) = Notification.Builder(context, CHANNEL_ID)
}
