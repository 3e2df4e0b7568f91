/*
 * Reports the window's system insets in density-independent units by dividing pixels by the
 * display density, so 63 px at density 2.625 gives 24. The insets are read on the activity's
 * window and resolved as a map of top, bottom, left and right.
 */
package expo.modules.nearbybridge

import android.app.Activity
import android.os.Build
import android.view.WindowInsets
import expo.modules.kotlin.Promise

class WindowInsetsRunnable(
  private val activity: Activity,
  private val promise: Promise
) : Runnable {
  override fun run() {
    val root = activity.window.decorView.rootWindowInsets
    val density = activity.resources.displayMetrics.density
    // Root insets are null until the decor view is attached to a window, and that case is rejected
    // with NO_INSETS.
    if (root == null) {
      promise.reject("NO_INSETS", "Display not ready", null)
      return
    }
    // From Android 11 the typed API is used, which adds display cutouts to every side.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val bars = root.getInsets(
        WindowInsets.Type.systemBars() or
          WindowInsets.Type.displayCutout()
      )
      val gestures = root.getInsets(WindowInsets.Type.mandatorySystemGestures())
      // Bottom inset also covers the gesture navigation area
      promise.resolve(mapOf(
        "top" to bars.top / density,
        "bottom" to maxOf(bars.bottom, gestures.bottom) / density,
        "left" to bars.left / density,
        "right" to bars.right / density
      ))
      return
    }
    // Older releases use the system window insets alone, without the cutout or gesture merge.
    promise.resolve(mapOf(
      "top" to root.systemWindowInsetTop / density,
      "bottom" to root.systemWindowInsetBottom / density,
      "left" to root.systemWindowInsetLeft / density,
      "right" to root.systemWindowInsetRight / density
    ))
  }
}
