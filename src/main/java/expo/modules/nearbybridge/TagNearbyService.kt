package expo.modules.nearbybridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

// Keeps the nearby session in the foreground and starts the engine with the module's settings.
class TagNearbyService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    getSystemService(NotificationManager::class.java).createNotificationChannel(
      NotificationChannel("tag-nearby", "TAG nearby", NotificationManager.IMPORTANCE_LOW))
    val notification = Notification.Builder(this, "tag-nearby")
      .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
      .setContentTitle("TAG nearby")
      .setContentText("Looking for nearby TAG wallets")
      .setOngoing(true)
      .build()
    startForeground(7217, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
    // Without extras (backgroundDiscovery) the notice only holds the session already running.
    val identity = intent?.getStringExtra("identity")
    if (identity != null) TagNearbyEngine.get(this).start(intent.getStringExtra("name") ?: "", identity, intent.getStringExtra("mode") ?: "auto")
    return START_NOT_STICKY
  }
}
