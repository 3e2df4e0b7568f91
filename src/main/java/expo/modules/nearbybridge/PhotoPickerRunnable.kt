/*
 * Opens the system document picker for openable images with request code 8126 and asks for read
 * access to the chosen URI. If the launch throws, it clears module.photoPending and rejects the
 * promise with PHOTO.
 */
package expo.modules.nearbybridge

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.Promise

class PhotoPickerRunnable(
  private val activity: Activity,
  private val module: NearbyBridgeModule,
  private val promise: Promise
) : Runnable {
  override fun run() {
    try {
      val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "image/*"
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      activity.startActivityForResult(intent, 8126)
    } catch (error: Exception) {
      module.photoPending = null
      promise.reject("PHOTO", error.message, error)
    }
  }
}
