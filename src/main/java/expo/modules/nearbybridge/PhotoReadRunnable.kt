package expo.modules.nearbybridge

import android.content.Context
import android.net.Uri
import expo.modules.kotlin.Promise

/**
 * Reads the picked image with TagPhoto.read and settles the pending promise with the result, or
 * rejects with PHOTO. A null pending promise skips the read entirely, and a null context becomes a
 * rejection.
 */
class PhotoReadRunnable(
  private val pending: Promise?,
  private val context: Context?,
  private val uri: Uri
) : Runnable {
  override fun run() {
    try {
      pending?.resolve(TagPhoto.read(requireNotNull(context), uri))
    } catch (error: Exception) {
      pending?.reject("PHOTO", error.message, error)
    }
  }
}
