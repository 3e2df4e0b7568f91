/*
 * Tests whether a domain string is one of seven fixed quiet-wallet domains; the match is exact and
 * case-sensitive.
 */
package expo.modules.nearbybridge

internal object TagApprovalPolicy {
  val quietWalletDomains = setOf(
    "TAG_PHONE_START_V1", "TAG_PHONE_CONFIRM_V1", "TAG_BACKUP_ENROLL_V1",
    "TAG_OWNER_ENROLL_V1", "TAG_WALLET_ENROLL_V1", "TAG_CHAT_AUTH_V1",
    "TAG_ADMIN_STATUS_V1"
  )

  fun quietWallet(domain: String): Boolean {
    return quietWalletDomains.contains(domain)
  }
}
