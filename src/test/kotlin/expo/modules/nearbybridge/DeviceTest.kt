/*
 * Checks the module's device-facing calls: random nonces, support flags, SIM, phone number and
 * Wi-Fi lookups through Robolectric shadows, and the creation of alert channels. It also checks
 * how backgrounding and destroying the host stop voice recording, clear the NFC request and stop
 * the nearby engine. Every call goes through ModuleTestBase.call, so main-looper work has already
 * run when a result is checked.
 */
package expo.modules.nearbybridge

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.telephony.SubscriptionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager

class DeviceTest : ModuleTestBase() {
  @Test fun randomNonceIsFreshHex() {
    val first = call("randomNonce").value as String
    // A nonce is 32 lowercase hex digits, and two calls give different values.
    assertTrue(first.matches(Regex("[a-f0-9]{32}")))
    assertNotEquals(first, call("randomNonce").value)
  }

  @Test fun supportFlags() {
    for (name in listOf("supportsCommunityVoice", "supportsFreeChallenges", "supportsCommunityRoles", "supportsBackgroundCommunityNotifications", "supportsVoicePlaybackControls"))
      assertEquals(name, true, call(name).value)
  }

  @Test fun simLookupPhoneNumberAndWifi() {
    // supportsSimLookup follows the telephony feature, which is toggled here in both directions.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false)
    assertEquals(false, call("supportsSimLookup").value)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
    assertEquals(true, call("supportsSimLookup").value)
    // The number is looked up for the default subscription, id 3 here.
    ShadowSubscriptionManager.setDefaultSubscriptionId(3)
    shadowOf(app.getSystemService(SubscriptionManager::class.java)).setPhoneNumber(3, "+2348012345678")
    assertEquals("+2348012345678", call("getPhoneNumber").value)
    val wifi = app.getSystemService(WifiManager::class.java)
    for (on in listOf(true, false)) { wifi.isWifiEnabled = on; assertEquals(on, call("wifiEnabled").value) }
  }

  @Test fun alertChannelsAreCreatedReusedOrKept() {
    val manager = app.getSystemService(NotificationManager::class.java)
    // An older money channel without sound is kept; chats get a new loud v3 channel.
    manager.createNotificationChannel(NotificationChannel("tag-money-tone-v1", "Old", NotificationManager.IMPORTANCE_HIGH).apply { setSound(null, null) })
    // The result names the channel chosen for chats and for money, plus the sound, here "default".
    assertEquals(mapOf("chat" to "tag-chats-system-v3", "money" to "tag-money-tone-v1", "sound" to "default"), call("prepareAlertChannels").value)
    val chats = manager.getNotificationChannel("tag-chats-system-v3")
    assertEquals(NotificationManager.IMPORTANCE_HIGH, chats.importance)
    assertTrue(chats.sound != null && chats.shouldVibrate())
    // Once the quiet old channel is gone, a plain "tag-money" channel does not stop money from
    // moving to the v3 channel, and a repeat call keeps chats on their v3 channel.
    manager.deleteNotificationChannel("tag-money-tone-v1")
    manager.createNotificationChannel(NotificationChannel("tag-money", "Loud", NotificationManager.IMPORTANCE_HIGH))
    assertEquals("tag-money-system-v3", (call("prepareAlertChannels").value as Map<*, *>)["money"])
    assertEquals("tag-chats-system-v3", (call("prepareAlertChannels").value as Map<*, *>)["chat"])
  }

  @Test fun backgroundStopsWorkAndForegroundAllowsItAgain() {
    shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
    call("startVoiceRecording")
    TagNfcRequest.publish(byteArrayOf(1))
    // enterBackground withdraws the published NFC request and drops the recording in progress, so
    // finish then finds none.
    host.enterBackground()
    assertNull(TagNfcRequest.current())
    assertEquals("No voice message is recording", call("finishVoiceRecording").message)
    // In the background a new recording is refused with its own message; back in the foreground it
    // succeeds with no error code.
    assertEquals("Open TAG to record a voice message", call("startVoiceRecording").message)
    host.enterForeground()
    assertNull(call("startVoiceRecording").code)
  }

  @Test fun destroyDetachesAndStopsEverything() {
    val engine = TagNearbyEngine.get(app)
    call("start", "Ada", "tag-" + "ab".repeat(32))
    // The start call asks for TagNearbyService, and the test runs that service by hand; its start
    // command is what starts the engine.
    Robolectric.buildService(TagNearbyService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    idle()
    assertTrue(engine.diagnostic().startsWith("running=true"))
    shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
    call("startVoiceRecording")
    TagNfcRequest.publish(byteArrayOf(1))
    // Destroying the host clears the NFC request, detaches the engine's sink, stops the engine and
    // its service, and ends the recording.
    host.destroy(); idle()
    assertNull(TagNfcRequest.current())
    assertNull(engine.sink)
    assertTrue(engine.diagnostic().startsWith("running=false"))
    assertEquals(TagNearbyService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    assertEquals("No voice message is recording", call("finishVoiceRecording").message)
  }
}
