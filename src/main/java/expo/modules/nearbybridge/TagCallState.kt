package expo.modules.nearbybridge

// The current call as the app's call handling sets it, read by the call notification.
object TagCallState {
  @Volatile var CALL_ID: String = ""
  @Volatile var isActive = false
  @Volatile var answeredTime = 0L
  // Until when an ended call's late actions are still expected.
  @Volatile var graceUntil = 0L
  // Hears the notification's actions: the call id and "end" or "decline".
  @Volatile var onAction: ((String, String) -> Unit)? = null
}
