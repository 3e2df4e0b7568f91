package expo.modules.nearbybridge

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

/**
 * Hosts the in-call TAG notification as a foreground service.
 */
class TagCallService : Service() {
  private var callId: String = ""
  private var wakeLock: PowerManager.WakeLock? = null

  private val handler = Handler(Looper.getMainLooper())
  private val tickRunnable: Runnable = object : Runnable {
    override fun run() {
      // Refreshes the elapsed call time once a second.
      TagCallUi.elapsedSecs = ((System.currentTimeMillis() - TagCallState.answeredTime) / 1000).coerceAtLeast(0)
      // If the activity is gone, the loop returns without rescheduling, so ticking stops until the
      // next onStartCommand runs it again.
      val activity = TagCallUi.activityRef.get() ?: return
      if (TagCallUi.state.value != null) {
        activity.runOnUiThread { TagCallUi.patch(activity) }
      }
      handler.postDelayed(this, 1000)
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val id = intent?.getStringExtra("id")
    // A null intent, a different call id or an inactive call stops the service without posting
    // anything.
    if (intent == null || id == null || id != TagCallState.CALL_ID || !TagCallState.isActive) {
      stopSelf()
      return START_NOT_STICKY
    }
    // Remembered so onDestroy resets shared state only while it still belongs to this call.
    callId = id

    // Ensure the channel exists before posting — required on 26+.
    val nm = getSystemService(NotificationManager::class.java)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannelHelper.ensureSupported()
      val ch = TagCallNotifications.createChannel()
      TagCallNotifications.configureChannel(ch)
      nm.createNotificationChannel(ch)
    }

    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      TagCallNotifications.builder(this) else Notification.Builder(this)
    val notification = builder
      .setSmallIcon(android.R.drawable.sym_call_outgoing)
      .setContentTitle("TAG call")
      .setContentText(intent.getStringExtra("name")?.take(48) ?: "Call in progress")
      .setCategory(Notification.CATEGORY_CALL)
      .setOngoing(true)
      .setContentIntent(CallIntents.contentIntent(this))
      .addAction(
        Notification.Action.Builder(
          android.R.drawable.ic_menu_close_clear_cancel,
          "End call",
          CallIntents.actionIntent(this, id, "end"),
        ).build(),
      )
      .build()

    // On API 30+ the foreground start goes through the helper.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      ForegroundNotificationHelper.start(this, notification)
    } else {
      // Id 7216 differs from the incoming alert's 7215, so the cancel below does not remove this
      // notification.
      startForeground(7216, notification)
    }

    // Make sure the incoming-call alert is gone now that we've replaced it
    // with the ongoing notification.
    nm.cancel(7215)

    // Create the partial wake lock once; it is not reference-counted, so a repeated start holds it
    // once and onDestroy releases it.
    if (wakeLock == null) {
      val pm = getSystemService(PowerManager::class.java)
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TAG:active-call")
      wakeLock?.setReferenceCounted(false)
    }
    wakeLock?.acquire()

    // Start the background chronometer ticker
    handler.removeCallbacks(tickRunnable)
    // Removing first keeps repeated starts from running two loops; run() updates at once, then
    // reschedules every 1000 ms.
    tickRunnable.run()

    return START_NOT_STICKY  // don't restart automatically; we start it ourselves
  }

  override fun onDestroy() {
    handler.removeCallbacks(tickRunnable)
    wakeLock?.let { if (it.isHeld) it.release() }
    // Skipped if CALL_ID changed since this service started, leaving the newer call's state
    // intact.
    if (TagCallState.CALL_ID == callId) {
      if (TagCallUi.callId == callId) {
        TagCallUi.isRinging = false
        TagCallUi.callId = ""
        TagCallUi.isMuted = false
        TagCallUi.isSpeakerOn = false
        TagCallUi.isOnHold = false
        TagCallUi.activityRef.get()?.let { activity ->
          activity.runOnUiThread { if (!TagCallUi.dismiss(activity)) TagCallUi.finishActivity(activity) }
        }
      }
      TagCallState.isActive = false
      // For example, a stop at 100000 ms gives graceUntil 115000.
      TagCallState.graceUntil = System.currentTimeMillis() + 15000
    }
    super.onDestroy()
  }
}
