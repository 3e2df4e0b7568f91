/*
 * Drives TagCallService and TagCallActionReceiver under Robolectric, with TagCallState and
 * TagCallUi preset to an answered call "call-1". Each test starts the service through a controller
 * and inspects the foreground notification, the wake lock, the service's stop state and the
 * actions that onAction records. The tests cover the ongoing notification and its timer, refusals
 * for another, missing or inactive call, and how end differs from decline.
 */
package expo.modules.nearbybridge

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import java.lang.ref.WeakReference
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

class CallServiceTest : ModuleTestBase() {
  private val actions = mutableListOf<Pair<String, String>>()
  private val notifications by lazy { app.getSystemService(NotificationManager::class.java) }

  @Before fun activeCall() {
    TagCallState.CALL_ID = "call-1"; TagCallState.isActive = true; TagCallState.answeredTime = System.currentTimeMillis()
    TagCallState.onAction = { id, action -> actions += id to action }
    TagCallUi.callId = "call-1"; TagCallUi.state.value = "Connected"; TagCallUi.activityRef = WeakReference(activity)
    // A notification is posted under id 7215 first so that tests can check that starting the
    // service, or declining, removes it.
    notifications.notify(7215, Notification.Builder(app, "x").setSmallIcon(android.R.drawable.sym_call_incoming).build())
  }

  /**
   * The id extra is added only when one is given; the name is always added, and the notification
   * shows it as its content text.
   */
  private fun start(id: String?) = Robolectric.buildService(TagCallService::class.java, Intent().apply { id?.let { putExtra("id", it) }; putExtra("name", "Ada") }).create().startCommand(0, 1)
  private fun broadcast(id: String, action: String) = TagCallActionReceiver().onReceive(app, Intent().putExtra("id", id).putExtra("action", action))

  @Test fun activeCallShowsOngoingNotificationAndTicks() {
    val service = start("call-1").get()
    val ongoing = shadowOf(service).lastForegroundNotification
    assertEquals(7216, shadowOf(service).lastForegroundNotificationId)
    assertEquals("Ada", shadowOf(ongoing).contentText)
    assertEquals(Notification.CATEGORY_CALL, ongoing.category)
    assertEquals("End call", ongoing.actions.single().title)
    assertNull(shadowOf(notifications).getNotification(7215))
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    // Moving answeredTime back 65 s makes the next tick count at least 65 seconds, so the title
    // reads 1:05 or later and starts with "Connected · 1:0".
    TagCallState.answeredTime -= 65_000
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertTrue(TagCallUi.elapsedSecs >= 65)
    assertTrue(activity.title.startsWith("Connected · 1:0"))
  }

  @Test fun otherOrNoIdOrInactiveCallStopsAndPostsNothing() {
    // A different id and a missing id each make the service stop itself.
    for (id in listOf("call-2", null)) assertTrue(shadowOf(start(id).get()).isStoppedBySelf)
    TagCallState.isActive = false
    val service = start("call-1").get()
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertNull(shadowOf(service).lastForegroundNotification)
  }

  @Test fun endAndDeclineActions() {
    val controller = start("call-1")
    broadcast("call-1", "decline")
    assertEquals(listOf("call-1" to "decline"), actions)
    assertNull(shadowOf(notifications).getNotification(7215))
    // Decline reaches onAction and removes 7215, but it leaves the service running.
    assertNull(shadowOf(app).nextStoppedService)
    // A stale id and an unknown action are both ignored, so only the decline stays recorded.
    broadcast("stale", "end"); broadcast("call-1", "mute")
    assertEquals(1, actions.size)
    broadcast("call-1", "end")
    assertEquals("call-1" to "end", actions.last())
    // End is passed on to onAction and also stops the service.
    assertEquals(TagCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    controller.destroy()
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertFalse(TagCallState.isActive)
    // Destroying the service releases the wake lock, marks the call inactive, opens a grace window
    // of about 15 s for late actions and clears the call UI state.
    assertTrue(TagCallState.graceUntil - System.currentTimeMillis() in 14_000..15_000)
    assertEquals("", TagCallUi.callId)
    assertNull(TagCallUi.state.value)
  }
}
