/*
 * Keeps at most one MediaRecorder and one MediaPlayer, and every public method is synchronized on
 * the instance. start records AAC in MPEG-4 to a temp file in the cache dir. finish or cancel then
 * releases the recorder: finish returns the file's path, duration and SHA-256 hex, and cancel
 * deletes the file. play checks a file against its expected digest before playing it, and the
 * speed set by rate carries over to later playbacks.
 */
package expo.modules.nearbybridge

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import java.security.MessageDigest

// Records voice messages to the app's cache and plays them back, one of each at a time.
internal class TagVoice {
  private var recorder: MediaRecorder? = null
  private var recording: File? = null
  /**
   * Elapsed-realtime clock reading taken when recording began, used by finish to work out the
   * duration.
   */
  private var recordingStarted = 0L
  private var player: MediaPlayer? = null
  private var playing = ""
  private var speed = 1f

  @Synchronized fun start(context: Context) {
    require(recorder == null) { "A voice message is already recording" }
    val file = File.createTempFile("tag-voice-", ".m4a", context.cacheDir)
    try {
      recorder = MediaRecorder(context).apply {
        setAudioSource(MediaRecorder.AudioSource.MIC)
        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        setOutputFile(file.path)
        prepare()
        start()
      }
    } catch (error: Exception) { file.delete(); throw error }
    recording = file
    recordingStarted = SystemClock.elapsedRealtime()
  }

  // The loudest sample since the last call, from 0 to 1.
  @Synchronized fun level(): Double = ((recorder?.maxAmplitude ?: 0) / 32767.0).coerceIn(0.0, 1.0)

  @Synchronized fun finish(): Map<String, Any> {
    val file = requireNotNull(recording) { "No voice message is recording" }
    release()
    recording = null
    // Duration is measured on the elapsed-realtime clock from start to finish and returned as a
    // Double, like the other numbers.
    return mapOf("path" to file.path, "durationMs" to (SystemClock.elapsedRealtime() - recordingStarted).toDouble(), "digest" to digest(file))
  }

  @Synchronized fun cancel() {
    // Does nothing when no recording is in progress; otherwise the partial file is deleted.
    if (recorder == null) return
    release()
    recording?.delete(); recording = null
  }

  private fun release() {
    // Stopping can throw, for example after too short a recording; the error is swallowed so that
    // release still runs.
    try { recorder?.stop() } catch (_: Exception) {}
    recorder?.release(); recorder = null
  }

  // Plays only the file whose SHA-256 is the digest that was sent with it.
  @Synchronized fun play(context: Context, digest: String, path: String) {
    val file = File(path)
    // The expected digest is lower-cased before comparing, so an uppercase digest of the same
    // bytes also matches; the whole file is read to hash it.
    require(file.isFile && digest(file) == digest.lowercase()) { "Voice message does not match" }
    stop()
    player = MediaPlayer().apply {
      setDataSource(path)
      prepare()
      // On completion the player is released through stop, which takes the same lock.
      setOnCompletionListener { this@TagVoice.stop() }
      start()
    }
    playing = digest.lowercase()
    // A speed other than 1 set earlier by rate is applied to each new player.
    if (speed != 1f) rate(speed)
  }

  @Synchronized fun state(): Map<String, Any> {
    val current = player
    return mapOf("playing" to (current?.isPlaying == true), "positionMs" to (current?.currentPosition ?: 0).toDouble(),
      "durationMs" to (current?.duration ?: 0).toDouble(), "speed" to speed.toDouble(), "digest" to playing)
  }

  @Synchronized fun pause() { player?.takeIf { it.isPlaying }?.pause() }
  @Synchronized fun resume() { requireNotNull(player) { "No voice message is playing" }.start() }
  @Synchronized fun seek(milliseconds: Int) { requireNotNull(player) { "No voice message is playing" }.seekTo(milliseconds.coerceAtLeast(0)) }

  @Synchronized fun rate(value: Float) {
    speed = value
    // With no player this only stores the speed for the next play.
    player?.let { it.playbackParams = it.playbackParams.setSpeed(value) }
  }

  @Synchronized fun stop() {
    player?.let { try { it.stop() } catch (_: Exception) {}; it.release() }
    player = null; playing = ""
  }

  /**
   * SHA-256 of the whole file as hex, joined without separators.
   */
  private fun digest(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("", transform = HexByteFormatter)
}
