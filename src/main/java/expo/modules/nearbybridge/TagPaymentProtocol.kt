package expo.modules.nearbybridge

import java.math.BigDecimal
import org.json.JSONArray

internal object TagPaymentProtocol {
  // Minor units as naira text, so 12345 is "123.45" and 100 is "1.00".
  fun amount(units: Long): String = BigDecimal(units).movePointLeft(2).toPlainString()

  // A short tag shown above the full wallet id: its first and last four hex digits.
  fun publicTag(wallet: String): String {
    val hex = wallet.removePrefix("tag-")
    return "TAG-${hex.take(4).uppercase()}-${hex.takeLast(4).uppercase()}"
  }

  // The canonical text a payment signature covers; the action comes first, then the values in order.
  fun authorization(network: String, id: String, from: String, to: String, units: Long, inputs: List<String>, nonce: String, minimumSequence: Long, expiresAt: Long): String =
    JSONArray().put("TAG_SPENDER_AUTHORIZATION_V1").put(network).put(id).put(from).put(to).put(units)
      .put(JSONArray(inputs)).put(nonce).put(minimumSequence).put(expiresAt).toString()
}
