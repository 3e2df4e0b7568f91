/*
 * Turns a picked image into a 192 by 192 JPEG data URL. It decodes the image, crops a centred
 * square 90% as wide as the shorter side, scales it, compresses it at quality 82 and
 * Base64-encodes it without line breaks.
 */
package expo.modules.nearbybridge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

internal object TagPhoto {
  // Reads the picked image and returns it as a small JPEG data URL for a chat message.
  fun read(context: Context, selected: Uri): String {
    val source = BitmapFactory.decodeStream(context.contentResolver.openInputStream(selected))
      ?: throw IllegalArgumentException("Choose a readable photo")
    val size = minOf(source.width, source.height)
    // For a 1000×800 photo, size 800 gives side 720, left 140 and top 40.
    val side = (size * 0.9).toInt()
    val left = (source.width - (size * 0.9)) / 2
    val top = (source.height - (size * 0.9)) / 2
    val cropped = Bitmap.createBitmap(source, left.toInt(), top.toInt(), side, side)
    // Recycles an earlier bitmap only when the next step made a new one.
    if (cropped != source) source.recycle()
    val picture = Bitmap.createScaledBitmap(cropped, 192, 192, true)
    if (cropped != picture) cropped.recycle()
    val bytes = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.JPEG, 82, it); picture.recycle() }.toByteArray()
    return "data:image/jpeg;base64,${Base64.encodeToString(bytes, Base64.NO_WRAP)}"
  }
}
