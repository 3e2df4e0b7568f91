/*
 * Chooses the notification channel ids for chat and payment alerts, and creates the channels on
 * Android O and later when needed. prepare returns a map keyed chat, money and sound, where sound
 * is always default. prepareChannel first reuses an existing system-v3 channel. Otherwise it keeps
 * an older channel that preserveExisting accepts, and failing that it creates a new
 * high-importance channel with the default notification sound.
 */
package expo.modules.nearbybridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.provider.Settings

internal object TagAlertChannels {
  fun prepare(context: Context): Map<String, String> {
    // Channels only exist from API 26, so older releases get the base ids and no system calls are
    // made.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return mapOf("chat" to "tag-chats", "money" to "tag-money", "sound" to "default")
    }
    val manager = context.getSystemService(NotificationManager::class.java)
    return mapOf(
      "chat" to prepareChannel(manager, "chat"),
      "money" to prepareChannel(manager, "money"),
      "sound" to "default"
    )
  }

  private fun prepareChannel(manager: NotificationManager, kind: String): String {
    val base = if (kind == "chat") "tag-chats" else "tag-money"
    val system = "$base-system-v3"
    // An existing v3 channel is returned as it is, so repeat calls do not create it again.
    if (manager.getNotificationChannel(system) != null) return system

    // The newest older channel wins: tone-v2, then tone-v1, then the bare base id.
    val previous = manager.getNotificationChannel("$base-tone-v2")
      ?: manager.getNotificationChannel("$base-tone-v1")
      ?: manager.getNotificationChannel(base)
    // The user-set flags count as false below R for sound and below Q for importance, so on those
    // releases only importance and presence of sound decide.
    if (previous != null && preserveExisting(
        previous.importance,
        previous.sound != null,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && previous.hasUserSetSound(),
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && previous.hasUserSetImportance()
      )) return previous.id

    val sound = Settings.System.DEFAULT_NOTIFICATION_URI
    val attributes = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()
    val name = if (kind == "chat") "TAG chats" else "TAG payments"
    val channel = NotificationChannel(system, name, NotificationManager.IMPORTANCE_HIGH).apply {
      description = "Phone notification sound for ${if (kind == "chat") "new messages" else "payment updates"}"
      setSound(sound, attributes)
      enableVibration(true)
      // Vibration pattern: 0 ms delay, 180 ms on, 80 ms off, 180 ms on.
      vibrationPattern = longArrayOf(0, 180, 80, 180)
      lockscreenVisibility = Notification.VISIBILITY_PRIVATE
    }
    manager.createNotificationChannel(channel)
    return system
  }

  // Keeps an older channel when it is quieter than default, has no sound, or the user set its sound
  // or importance.
  internal fun preserveExisting(
    importance: Int,
    hasSound: Boolean,
    userSound: Boolean,
    userImportance: Boolean
  ): Boolean {
    return importance < NotificationManager.IMPORTANCE_DEFAULT ||
      !hasSound || userSound || userImportance
  }
}
