package expo.modules.nearbybridge

import android.app.Activity
import java.lang.ref.WeakReference

// The call screen's state that the call service keeps current.
object TagCallUi {
  class State { @Volatile var value: String? = null }

  @Volatile var activityRef: WeakReference<Activity> = WeakReference(null)
  val state = State()
  @Volatile var elapsedSecs = 0L
  @Volatile var isRinging = false
  @Volatile var callId = ""
  @Volatile var isMuted = false
  @Volatile var isSpeakerOn = false
  @Volatile var isOnHold = false

  // Shows the call's state and elapsed time, as m:ss, on the call screen.
  fun patch(activity: Activity) {
    val status = state.value ?: return
    val flags = listOfNotNull("muted".takeIf { isMuted }, "speaker".takeIf { isSpeakerOn }, "on hold".takeIf { isOnHold })
    activity.title = (listOf(status, "%d:%02d".format(elapsedSecs / 60, elapsedSecs % 60)) + flags).joinToString(" · ")
  }

  // Closes the call view; false when none shows.
  fun dismiss(activity: Activity): Boolean {
    if (state.value == null || activityRef.get() !== activity) return false
    state.value = null
    activityRef = WeakReference(null)
    return true
  }

  fun finishActivity(activity: Activity) { activity.finish() }
}
