/*
 * Frames are a 4-byte big-endian length followed by that many bytes. The writer caps frames at
 * 16,000 bytes, and the reader applies the caller's limit, which may be no higher than that.
 */
package expo.modules.nearbybridge

import java.io.DataInputStream
import java.io.DataOutputStream

// Length-prefixed UTF-8 frames; writes are synchronized on the output stream.
object TagLanFrames {
  fun write(output: DataOutputStream, text: String) {
    val data = text.toByteArray()
    require(data.size in 1 until 16_001)
    synchronized(output) {
      output.writeInt(data.size)
      output.write(data)
      output.flush()
    }
  }

  fun read(input: DataInputStream, limit: Int): String {
    require(limit in 1 until 16_001)
    val length = input.readInt()
    // A bad length, such as 0, -1, or one above limit, fails before any buffer is allocated.
    if (length !in 1..limit) {
      throw IllegalArgumentException("Invalid local frame length")
    }
    val data = ByteArray(length)
    input.readFully(data)
    return String(data)
  }
}
