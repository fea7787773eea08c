package com.mimevel.mysecuxpay

import com.mimevel.mysecuxpay.ChannelExample.Companion.send
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mockConstruction
import org.mockito.Mockito.withSettings
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import paymentkit.PaymentPeripheralManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Every call carries scanTimeout 5, checkRSSI -80 and connectionTimeout 30, and pairs in args
     * come later in mapOf, so they replace these. The !! fails the test when send times out with
     * null.
     */
    private fun call(method: String, vararg args: kotlin.Pair<String, Any>) = JSONObject(
        send(activity, method, mapOf("scanTimeout" to 5, "checkRSSI" to -80, "connectionTimeout" to 30L, *args))!!
    )

    private fun ivKey(deviceId: String, nonce: String) = call("doGetIVKey", "deviceId" to deviceId, "nonce" to nonce)

    private fun verify(encryptedStr: String, ioCtrlJson: String) =
        call("doPaymentVerification", "deviceId" to "d1", "encryptedStr" to encryptedStr, "ioCtrlJson" to ioCtrlJson)

    // The kit throws an exception without a message from each call.
    private fun kitThrows(block: () -> JSONObject) = mockConstruction(PaymentPeripheralManager::class.java,
        withSettings().defaultAnswer { throw IllegalStateException() }).use { block() }.getString("errorMsg")

    @Test
    fun doGetIVKey() {
        assertEquals("com.mimevel.mysecuxpay", activity.packageName)
        assertEquals("d1:0abc", ivKey("d1", "abc").getString("result"))
        // A blank nonce reaches the kit as no bytes, leaving nothing after the colon.
        assertEquals("d2:", ivKey("d2", " ").getString("result"))

        val notFound = ivKey("", "abc")
        assertEquals("", notFound.getString("result"))
        assertEquals("device not found", notFound.getString("errorMsg"))
        assertTrue(ivKey("d1", "zz").getString("errorMsg").contains("zz"))
        // The thrown exception has no message, so errorMsg holds its class name as toString gives
        // it.
        assertEquals("java.lang.IllegalStateException", kitThrows { ivKey("d1", "abc") })
    }

    @Test
    fun getRefundRefillInfo() {
        val ivKey = ivKey("d1", "0102").getString("result")
        val info = JSONObject(call("getRefundRefillInfo", "deviceId" to "d1", "nonce" to "0102").getString("result"))
        assertEquals(ivKey, info.getString("ivKey"))
        assertEquals("%08x".format("d1".hashCode()), info.getString("dataHash"))
        assertEquals("java.lang.IllegalStateException",
            kitThrows { call("getRefundRefillInfo", "deviceId" to "d1", "nonce" to "") })
    }

    @Test
    fun doPaymentVerification() {
        // A blank device id is never reached, so no device is held and the verification fails.
        ivKey("", "")
        assertEquals("false", verify("AQI=", "").getString("result"))

        ivKey("d1", "")
        // "AQI=" decodes to bytes 01 02, printed back as 0102, and the verification relies on the
        // device reached by the doGetIVKey call before it.
        val plain = verify("AQI=", "")
        assertEquals("true", plain.getString("result"))
        assertEquals("paid 0102 on d1", plain.getString("errorMsg"))

        val keys = listOf("gpio1", "gpio2", "gpio31", "gpio32", "gpio4", "gpio4c", "gpio4cCount", "gpio4cInterval",
            "gpio4dOn", "gpio4dOff", "gpio4dInterval", "uart", "runStatus", "lockStatus")
        // Each value is its key's length, and IoCtrlParam keeps the order of setting, so the check
        // below holds only if lockStatus is set last.
        val io = JSONObject(keys.associateWith { it.length.toString() })
        val withIo = verify("AQI=", io.toString())
        assertEquals("true", withIo.getString("result"))
        assertTrue(withIo.getString("errorMsg").endsWith("lockStatus=10}"))

        io.remove("uart")
        // All fourteen keys are required, and a missing one surfaces as org.json's own message.
        assertEquals("No value for uart", verify("AQI=", io.toString()).getString("errorMsg"))
        // "A" is not valid base-64, and the decoder's message is passed through.
        assertEquals("bad base-64", verify("A", "").getString("errorMsg"))
        assertEquals("java.lang.IllegalStateException", kitThrows { ivKey("d1", ""); verify("AQI=", "") })
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", send(activity, "doRefund", emptyMap()))
    }

    @Test
    fun hexToBytes() {
        assertArrayEquals(byteArrayOf(0x0a, 0xbc.toByte()), activity.hexToBytes("abc"))
    }
}
