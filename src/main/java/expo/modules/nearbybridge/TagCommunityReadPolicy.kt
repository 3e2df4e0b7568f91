/*
 * Allows background reads only for a "list" action with notifications on and no keys besides
 * notifications and after; an empty key set passes.
 */
package expo.modules.nearbybridge

object TagCommunityReadPolicy {
  fun backgroundAllowed(
    action: String,
    notifications: Boolean,
    keys: Set<String>,
  ): Boolean =
    action == "list" && notifications &&
      keys.all { key -> key == "notifications" || key == "after" }
}
