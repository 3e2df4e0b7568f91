/*
 * Starts the system Bluetooth enable request with request code 8125 on the given activity. If the
 * launch throws, it clears the module's bluetoothPending and rejects the promise with BLUETOOTH.
 */
package expo.modules.nearbybridge

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import expo.modules.kotlin.Promise

class BluetoothEnableRunnable(
  private val activity: Activity,
  private val module: NearbyBridgeModule,
  private val promise: Promise
) : Runnable {
  override fun run() {
    try {
      activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 8125)
    } catch (error: Exception) {
      // The launch failed, so the pending slot is emptied before the rejection.
      module.bluetoothPending = null
      promise.reject("BLUETOOTH", error.message, error)
    }
  }
}
