/*
 * Robolectric tests for three module calls that depend on the current activity: picking a chat
 * photo and getting back a scaled JPEG data URL, reading display insets, and asking the user to
 * turn on Bluetooth. The photo and Bluetooth calls start an activity for result with request codes
 * 8126 and 8125. Each call stays pending until the test answers it through host.activityResult.
 * Native graphics mode makes bitmap decoding and JPEG encoding process real pixels, so the size of
 * the output image can be checked.
 */
package expo.modules.nearbybridge

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.net.Uri
import android.util.Base64
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBluetoothAdapter

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoInsetsBluetoothTest : ModuleTestBase() {
  private val uri = Uri.parse("content://media/picked/1")

  /**
   * Registers the given bytes as the picked content, starts the picker, checks its request code,
   * then delivers the result with the picked URI and returns the settled pick call.
   */
  private fun picked(bytes: ByteArray, result: Int = Activity.RESULT_OK): expo.modules.kotlin.ModuleHost.Call {
    shadowOf(app.contentResolver).registerInputStream(uri, bytes.inputStream())
    val pick = call("pickChatPhoto")
    assertEquals(8126, shadowOf(activity).nextStartedActivityForResult.requestCode)
    host.activityResult(8126, result, Intent().setData(uri))
    return settle(pick)
  }

  @Test fun pickChatPhotoScalesToSmallJpeg() {
    // The input is a blank 400×300 RGB JPEG written with ImageIO.
    val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
    val url = picked(jpeg).value as String
    assertTrue(url.startsWith("data:image/jpeg;base64,"))
    val image = ImageIO.read(Base64.decode(url.substringAfter(","), Base64.DEFAULT).inputStream())
    // The 4:3 input comes back as a 192×192 square.
    assertEquals(192 to 192, image.width to image.height)
    // A cancelled pick resolves to null instead of rejecting.
    assertNull(picked(jpeg, Activity.RESULT_CANCELED).value)
    // Bytes that cannot be decoded reject with a message meant for the user.
    assertEquals("Choose a readable photo", picked("not an image".toByteArray()).message)
  }

  @Test fun pickChatPhotoRefusals() {
    call("pickChatPhoto")
    // The first pick is still pending, so a second pick is refused as PHOTO_BUSY.
    assertEquals("PHOTO_BUSY", call("pickChatPhoto").code)
    host.enterBackground()
    // After going to the background, the code is PHOTO rather than PHOTO_BUSY.
    assertEquals("PHOTO", call("pickChatPhoto").code)
  }

  @Test fun displayInsets() {
    // Gives the activity a content view and idles the looper before the insets are read.
    activity.setContentView(android.widget.FrameLayout(activity)); idle()
    val insets = call("getDisplayInsets").value as Map<*, *>
    assertEquals(setOf("top", "bottom"), insets.keys)
    // Only top and bottom are reported, both as non-negative doubles.
    assertTrue(insets.values.all { it is Double && it >= 0 })
    host.appContext.currentActivity = null
    assertEquals("NO_ACTIVITY", call("getDisplayInsets").code)
  }

  @Test fun ensureBluetooth() {
    val adapter = shadowOf(app.getSystemService(BluetoothManager::class.java).adapter)
    adapter.setEnabled(true)
    // An adapter that is already on resolves true without starting any activity.
    assertEquals(true, call("ensureBluetooth").value)
    adapter.setEnabled(false)
    val asked = call("ensureBluetooth")
    val request = shadowOf(activity).nextStartedActivityForResult
    // With the adapter off, the call starts ACTION_REQUEST_ENABLE with request code 8125 and waits
    // for its result.
    assertEquals(8125 to BluetoothAdapter.ACTION_REQUEST_ENABLE, request.requestCode to request.intent.action)
    // While that request is open, another call is refused as BUSY.
    assertEquals("BUSY", call("ensureBluetooth").code)
    host.activityResult(8125, Activity.RESULT_OK, null)
    assertEquals(true, asked.value)
    val declined = call("ensureBluetooth")
    host.activityResult(8125, Activity.RESULT_CANCELED, null)
    // A cancelled enable request resolves false instead of rejecting.
    assertEquals(false, declined.value)
    host.appContext.currentActivity = null
    // With no current activity, and again with Bluetooth unsupported, the call resolves false
    // instead of rejecting.
    assertEquals(false, call("ensureBluetooth").value)
    ShadowBluetoothAdapter.setIsBluetoothSupported(false)
    host.appContext.currentActivity = activity
    assertEquals(false, call("ensureBluetooth").value)
  }
}
