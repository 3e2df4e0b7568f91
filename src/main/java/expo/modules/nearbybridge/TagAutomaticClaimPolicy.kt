/*
 * Checks an offline claim and returns nothing when it passes. require throws
 * IllegalArgumentException as soon as any field check fails.
 */
package expo.modules.nearbybridge

internal object TagAutomaticClaimPolicy {
  internal fun validate(
    domain: String,
    version: Int,
    network: String,
    wallet: String,
    key: String,
    own: String,
    ownKey: String,
    nonce: String,
    at: Long,
    now: Long,
    outputs: List<String>
  ) {
    // Example: with now 1,000,000, at must lie in 940,000..1,060,000 inclusive. outputs must hold
    // 1 to 20 distinct, pattern-matching entries.
    require(
      domain == "TAG_OFFLINE_CLAIM_V1" &&
        version == 1 &&
        network == "tag-reteller-ngn-v1" &&
        wallet == own &&
        key == ownKey &&
        own.matches(Regex("tag-[a-f0-9]{64}")) &&
        nonce.matches(Regex("[a-f0-9]{64}")) &&
        at in (now - 60_000)..(now + 60_000) &&
        outputs.size in 1..20 &&
        outputs.toSet().size == outputs.size &&
        outputs.all { it.matches(Regex("[A-Za-z0-9_:-]{1,160}")) }
    )
  }
}
