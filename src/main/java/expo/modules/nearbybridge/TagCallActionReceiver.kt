/*
 * Handles end and decline broadcasts for the current TAG call: it cancels notification 7215,
 * passes the id and action to TagCallState.onAction if one is set, and for end also stops
 * TagCallService.
 */
package expo.modules.nearbybridge

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class TagCallActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val id = intent.getStringExtra("id") ?: return
    // Broadcasts for any other call id are dropped before anything is cancelled.
    if (id != TagCallState.CALL_ID) return

    val action = intent.getStringExtra("action") ?: return
    if (action !in listOf("end", "decline")) return

    context.getSystemService(NotificationManager::class.java).cancel(7215)
    TagCallState.onAction?.invoke(id, action)
    if (action == "end") {
      context.stopService(Intent(context, TagCallService::class.java))
    }
  }
}
