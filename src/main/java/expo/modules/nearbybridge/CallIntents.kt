/*
 * Builds immutable pending intents: one that opens the app, and one per action that broadcasts the
 * call id and action to TagCallActionReceiver.
 */
package expo.modules.nearbybridge

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object CallIntents {
  /**
   * FLAG_UPDATE_CURRENT refreshes the extras of an existing matching pending intent, so a newer
   * call id replaces an older one for the same action.
   */
  private const val FLAGS = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

  // Opens the app.
  fun contentIntent(context: Context): PendingIntent {
    // A package with no launcher entry falls back to a bare ACTION_MAIN intent limited to this
    // package.
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent(Intent.ACTION_MAIN).setPackage(context.packageName)
    return PendingIntent.getActivity(context, 7216, launch, FLAGS)
  }

  // A broadcast to TagCallActionReceiver with the call id and the action.
  fun actionIntent(context: Context, id: String, action: String): PendingIntent =
    PendingIntent.getBroadcast(context, action.hashCode(), Intent(context, TagCallActionReceiver::class.java).putExtra("id", id).putExtra("action", action), FLAGS)
}
