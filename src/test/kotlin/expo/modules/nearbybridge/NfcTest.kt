/*
 * Robolectric tests for the module's NFC exchange: reporting NFC and host card emulation status,
 * publishing a request for a receiving phone, reading it with a simulated tap, and ending all of
 * it on stop or background. Before each test the phone has both NFC features and an enabled
 * adapter. Commands sent to the shadow IsoDep go to a real TagNfcService, so one tap runs both the
 * reader and the card in the same process. Reader mode must be armed before a tag is dispatched,
 * and the service answers from whatever TagNfcRequest currently holds. Results show up as call
 * values or codes and as onNfcRequest or onNfcError events.
 */
package expo.modules.nearbybridge

import android.content.ComponentName
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import devicestandins.ShadowTappedIsoDep
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCardEmulation

/**
 * ShadowTappedIsoDep sends each command the reader transmits to the ShadowTappedIsoDep.card lambda
 * rather than to hardware.
 */
@Config(shadows = [ShadowTappedIsoDep::class])
class NfcTest : ModuleTestBase() {
  private val adapter by lazy { NfcAdapter.getDefaultAdapter(app) }
  /**
   * One service instance serves both the tap lambda and the direct APDU checks in
   * serviceAnswersOnlyItsCommands.
   */
  private val card = TagNfcService()
  /**
   * 19 characters repeated 25 times gives 475 bytes, inside the size that startNfcReceive accepts,
   * whereas 1,001 characters are refused.
   */
  private val request = "TAG wallet request ".repeat(25)

  @Before fun phoneWithNfc() {
    // Both features are needed for canReceive to be true; statusFollowsNfcAndHce removes host card
    // emulation to turn it off.
    for (feature in listOf(PackageManager.FEATURE_NFC, PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) shadowOf(app.packageManager).setSystemFeature(feature, true)
    shadowOf(adapter).setEnabled(true)
    // Each command is answered by the service's processCommandApdu with a null extras bundle, so a
    // read follows the real card protocol.
    ShadowTappedIsoDep.card = { card.processCommandApdu(it, null) }
  }

  // The reading phone arms reader mode; then the receiving phone, here in the same process, publishes.
  private fun tap(published: String?) {
    // startNfcRead must succeed first, so the dispatched tag reaches an armed reader.
    assertEquals(true, call("startNfcRead").value)
    // Passing null leaves nothing published, which tapWithoutRequestReportsAnError relies on.
    published?.let { TagNfcRequest.publish(it.toByteArray()) }
    // The mock tag has ID 1,2,3,4, advertises only ISO-DEP with one empty extras bundle, and has
    // service handle 0.
    shadowOf(adapter).dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L))
  }

  @Test fun statusFollowsNfcAndHce() {
    assertEquals(mapOf("supported" to true, "enabled" to true, "walletExchangeEnabled" to true, "canReceive" to true), call("getNfcStatus").value)
    shadowOf(adapter).setEnabled(false)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, false)
    // Turning off the adapter and host card emulation changes only enabled and canReceive;
    // supported and walletExchangeEnabled stay true.
    assertEquals(mapOf("supported" to true, "enabled" to false, "walletExchangeEnabled" to true, "canReceive" to false), call("getNfcStatus").value)
  }

  @Test fun receivePublishesAndPrefersTheService() {
    // An empty request and a 1,001-character request are both refused with NFC_REQUEST before
    // anything is published.
    for (bad in listOf("", "x".repeat(1_001))) assertEquals("NFC_REQUEST", call("startNfcReceive", bad).code)
    assertEquals(true, call("startNfcReceive", request).value)
    assertArrayEquals(request.toByteArray(), TagNfcRequest.current())
    // Receiving also makes TagNfcService the preferred card emulation service;
    // stopAndBackgroundEndEverything checks that this is cleared again.
    assertEquals(ComponentName(app, TagNfcService::class.java), ShadowCardEmulation.getPreferredService())
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, false)
    assertEquals("NFC_UNAVAILABLE", call("startNfcReceive", request).code)
    shadowOf(adapter).setEnabled(false)
    // With the adapter off, reading fails with the same NFC_UNAVAILABLE code that receiving gives
    // without host card emulation.
    assertEquals("NFC_UNAVAILABLE", call("startNfcRead").code)
  }

  @Test fun tapReadsTheRequestInChunks() {
    tap(request)
    // The whole 475-byte request arrives as one onNfcRequest event, so the chunks read by the tap
    // are joined before the event is emitted.
    assertEquals(listOf(mapOf("data" to request)), events("onNfcRequest"))
    // A second, shorter request must come back exactly, with nothing left over from the longer
    // first read.
    tap("short")
    assertEquals("short", events("onNfcRequest").last()["data"])
  }

  @Test fun tapWithoutRequestReportsAnError() {
    tap(null)
    assertEquals(listOf(mapOf("message" to "No active TAG request on this phone")), events("onNfcError"))
  }

  @Test fun replacedSessionIsDropped() {
    // Bumping nfcGeneration during each command marks the running read as belonging to a replaced
    // session, so it must emit no event at all, not even an error.
    ShadowTappedIsoDep.card = { module.nfcGeneration++; card.processCommandApdu(it, null) }
    tap(request)
    assertTrue(events.isEmpty())
  }

  @Test fun serviceAnswersOnlyItsCommands() {
    TagNfcRequest.publish(byteArrayOf(7, 8, 9))
    // Select answers with two bytes, here 0 and 3 for the three-byte payload, followed by the 90
    // 00 success status.
    assertArrayEquals(byteArrayOf(0, 3, 0x90.toByte(), 0), card.processCommandApdu(TagNfcProtocol.select, null))
    // read(1, 2) returns 2 bytes starting at offset 1, which gives 8 and 9 from 7,8,9.
    assertArrayEquals(byteArrayOf(8, 9, 0x90.toByte(), 0), card.processCommandApdu(TagNfcProtocol.read(1, 2), null))
    // Offset 2 with length 2 would run past the end of the 3-byte payload, so the reply is not
    // successful.
    assertFalse(TagNfcProtocol.successful(card.processCommandApdu(TagNfcProtocol.read(2, 2), null)))
    // An APDU with instruction 0xCA is not one of the service's commands, so it gets no successful
    // answer.
    assertFalse(TagNfcProtocol.successful(card.processCommandApdu(byteArrayOf(0, 0xCA.toByte(), 0, 0, 0), null)))
  }

  @Test fun stopAndBackgroundEndEverything() {
    // The same checks run once after stopNfc and once after the host goes to the background.
    for (stop in listOf({ call("stopNfc") }, { host.enterBackground() })) {
      call("startNfcReceive", request); call("startNfcRead")
      // idle() lets main-looper work posted by the stop run before the assertions.
      stop(); idle()
      assertNull(TagNfcRequest.current())
      assertFalse(shadowOf(adapter).isInReaderMode)
      assertNull(ShadowCardEmulation.getPreferredService())
    }
  }
}
