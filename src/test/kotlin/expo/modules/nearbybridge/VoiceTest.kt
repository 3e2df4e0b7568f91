/*
 * Robolectric tests for recording voice messages and for community voice playback. record() grants
 * microphone access, starts recording, writes known bytes into the single tag-voice- cache file
 * and advances the looper 1.5 s before finishing, so the returned path, duration and SHA-256
 * digest can be predicted. Playback calls take a digest and a path and are refused when the two do
 * not match. voicePlaybackState reports what playback, pause, seek, speed, background and stop
 * have done.
 */
package expo.modules.nearbybridge

import android.Manifest
import android.os.Looper
import devicestandins.ShadowPlaybackParamsMediaPlayer
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

@Config(shadows = [ShadowPlaybackParamsMediaPlayer::class])
class VoiceTest : ModuleTestBase() {
  private val bytes = "microphone samples".toByteArray()
  /**
   * Lowercase hex SHA-256 of the written bytes; finishVoiceRecording must report it, and playback
   * must be given it.
   */
  private val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
  /**
   * listFiles can return null, so orEmpty turns that into an empty array.
   */
  private fun recordings() = app.cacheDir.listFiles { file -> file.name.startsWith("tag-voice-") }.orEmpty()

  private fun record(): Map<*, *> {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    assertNull(call("startVoiceRecording").code)
    // single() also checks that starting a recording creates exactly one file.
    recordings().single().writeBytes(bytes)
    // Moving the main looper forward 1,500 ms makes the reported durationMs 1500.0.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
    return call("finishVoiceRecording").value as Map<*, *>
  }
  private fun state() = call("voicePlaybackState").value as Map<*, *>

  @Test fun recordingRulesFinishAndCancel() {
    // Without the permission the call is refused with a message, and in the background it is
    // refused with a different one.
    assertEquals("Allow microphone access to record a voice message", call("startVoiceRecording").message)
    host.enterBackground()
    assertEquals("Open TAG to record a voice message", call("startVoiceRecording").message)
    host.enterForeground()
    val recorded = record()
    assertEquals(mapOf("path" to recordings().single().path, "durationMs" to 1_500.0, "digest" to digest), recorded)
    recordings().forEach(File::delete)
    call("startVoiceRecording")
    // While recording, the level stays between 0.0 and 1.0.
    assertTrue(call("voiceRecordingLevel").value as Double in 0.0..1.0)
    call("cancelVoiceRecording")
    // Cancelling deletes the recording file.
    assertTrue(recordings().isEmpty())
  }

  @Test fun playbackFollowsControls() {
    val path = record()["path"] as String
    // Every media file is reported as lasting 4,000 ms, which becomes durationMs.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4_000, 0) }
    // A digest other than the file's own is refused before playback starts.
    assertEquals("Voice message does not match", call("playCommunityVoice", "00".repeat(32), path).message)
    call("playCommunityVoice", digest, path)
    assertEquals(mapOf("playing" to true, "positionMs" to 0.0, "durationMs" to 4_000.0, "speed" to 1.0, "digest" to digest), state())
    call("pauseCommunityVoice"); assertEquals(false, state()["playing"])
    call("seekCommunityVoice", 1_000); assertEquals(1_000.0, state()["positionMs"])
    call("resumeCommunityVoice"); assertEquals(true, state()["playing"])
    assertNull(call("setCommunityVoiceSpeed", 1.5).code); assertEquals(1.5, state()["speed"])
    host.enterBackground()
    // In the background, play, resume, seek and speed are all refused with ERR_FUNCTION, and
    // playback is paused.
    for (refused in listOf(call("playCommunityVoice", digest, path), call("resumeCommunityVoice"), call("seekCommunityVoice", 0), call("setCommunityVoiceSpeed", 1.0)))
      assertEquals("ERR_FUNCTION", refused.code)
    assertEquals(false, state()["playing"])
    host.enterForeground()
    assertNull(call("playCommunityVoice", digest, path).code)
    // Moving forward the full 4,000 ms runs playback to its end, which clears the state's digest,
    // so a later resume has nothing to continue.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4_000))
    assertEquals(mapOf("playing" to false, "digest" to ""), state().filterKeys { it == "playing" || it == "digest" })
    assertEquals("No voice message is playing", call("resumeCommunityVoice").message)
    // Stop also clears the digest and ends playback.
    call("playCommunityVoice", digest, path); call("stopCommunityVoice")
    assertFalse(state()["playing"] as Boolean)
    assertEquals("", state()["digest"])
  }
}
