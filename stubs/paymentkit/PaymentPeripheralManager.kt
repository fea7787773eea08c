// Stand-in for the payment kit and the Bluetooth payment device it talks to, which can't be had
// here. No radio, crypto or timing: each answer is made from what reached it.
package paymentkit

import android.content.Context
import android.util.Pair

enum class PeripheralResult { SUCCESS, FAILED }

class PaymentPeripheralManager(context: Context, scanTimeout: Int, checkRSSI: Int, connectionTimeout: Int) {
    // The device that a scan reached; a verification needs one.
    private var device : String? = null

    // A blank device id is a device that the scan cannot find.
    private fun connect(deviceId: String): Boolean {
        if (deviceId.isNotBlank()) device = deviceId
        return deviceId.isNotBlank()
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private fun ivKey(deviceId: String, nonce: ByteArray) = "$deviceId:${hex(nonce)}"

    fun getIVKey(context: Context, scanTimeout: Int, deviceId: String, checkRSSI: Int, connectionTimeout: Int) =
        getIVKeyWithNonce(ByteArray(0), context, scanTimeout, deviceId, checkRSSI, connectionTimeout)

    fun getIVKeyWithNonce(nonce: ByteArray, context: Context, scanTimeout: Int, deviceId: String, checkRSSI: Int, connectionTimeout: Int): Pair<PeripheralResult, String> =
        if (connect(deviceId)) Pair(PeripheralResult.SUCCESS, ivKey(deviceId, nonce))
        else Pair(PeripheralResult.FAILED, "device not found")

    fun getRefundRefillInfo(context: Context, deviceId: String) = getRefundRefillInfoWithNonce(context, deviceId, ByteArray(0))

    // The first item is the data hash, the second the IV key.
    fun getRefundRefillInfoWithNonce(context: Context, deviceId: String, nonce: ByteArray): Pair<PeripheralResult, Pair<String, String>> =
        if (connect(deviceId)) Pair(PeripheralResult.SUCCESS, Pair("%08x".format(deviceId.hashCode()), ivKey(deviceId, nonce)))
        else Pair(PeripheralResult.FAILED, Pair("", "device not found"))

    fun doPaymentVerification(data: ByteArray) = verify(data, "")

    fun doPaymentVerificationWithIoCtrl(data: ByteArray, ioCtrl: IoCtrlParam) = verify(data, " with $ioCtrl")

    private fun verify(data: ByteArray, io: String): Pair<PeripheralResult, String> =
        device?.let { Pair(PeripheralResult.SUCCESS, "paid ${hex(data)} on $it$io") }
            ?: Pair(PeripheralResult.FAILED, "no device connected")
}
