/*
 * Bridges calls from a Flutter method channel to the paymentkit peripheral manager, running each
 * request on its own background thread. The handler picks one of three worker methods by method
 * name and unpacks the call's arguments first. getIvKey and getRefundRefillInfo each build a
 * manager and store it in a shared field. doPaymentVerification only reads that field, so one of
 * those two must have run first in this activity. Each worker fills a ChannelResult, turns it into
 * JSON and posts the reply back to the main thread, where Flutter expects replies to be sent.
 */
package com.mimevel.mysecuxpay

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.util.Pair
import com.google.gson.Gson
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import org.json.JSONObject
import paymentkit.IoCtrlParam
import paymentkit.PaymentPeripheralManager
import paymentkit.PeripheralResult

class MainActivity : FlutterActivity() {
    /**
     * Flutter joins the two sides only when the Dart side opens a channel with this exact same
     * name.
     */
    val channelName = "com.mimevel.secuxpaymentdemo/paymentdevicekit"
    /**
     * Replies are posted through this main-looper handler because each worker finishes on its own
     * thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    lateinit var methodChannel : MethodChannel
    /**
     * If this is read before either getIvKey or getRefundRefillInfo has set it, it throws
     * UninitializedPropertyAccessException; the worker's catch turns that into errorMsg.
     */
    lateinit var paymentPeripheralManager : PaymentPeripheralManager

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)

        methodChannel.setMethodCallHandler {
            call: MethodCall, result: MethodChannel.Result ->
            when(call.method){
                "doGetIVKey" -> {
                    // Dart numbers may arrive as Integer or Long, so they are read as Number and
                    // converted. A missing or null key makes !! throw here, on the main thread,
                    // before any worker starts.
                    val scanTimeout : Int = call.argument<kotlin.Number>("scanTimeout")!!.toInt()
                    val checkRSSI   : Int = call.argument<kotlin.Number>("checkRSSI")!!.toInt()
                    val connectionTimeout : Int = call.argument<kotlin.Number>("connectionTimeout")!!.toInt()
                    val deviceId    : String = call.argument<String>("deviceId")!!
                    val nonce       : String = call.argument<String>("nonce")!!
                    // Returns at once; the reply is sent later from the worker thread.
                    getIvKey(scanTimeout, checkRSSI, connectionTimeout, deviceId, nonce, result)
                }
                "getRefundRefillInfo" -> {
                    val scanTimeout : Int = call.argument<kotlin.Number>("scanTimeout")!!.toInt()
                    val checkRSSI   : Int = call.argument<kotlin.Number>("checkRSSI")!!.toInt()
                    val connectionTimeout : Int = call.argument<kotlin.Number>("connectionTimeout")!!.toInt()
                    val deviceId    : String = call.argument<String>("deviceId")!!
                    val nonce       : String = call.argument<String>("nonce")!!
                    getRefundRefillInfo(scanTimeout, checkRSSI, connectionTimeout, deviceId, nonce, result)
                }
                "doPaymentVerification" -> {
                    val scanTimeout : Int = call.argument<kotlin.Number>("scanTimeout")!!.toInt()
                    val checkRSSI   : Int = call.argument<kotlin.Number>("checkRSSI")!!.toInt()
                    val connectionTimeout : Int = call.argument<kotlin.Number>("connectionTimeout")!!.toInt()
                    val deviceId    : String = call.argument<String>("deviceId")!!
                    // encryptedStr must be Base64, and an empty ioCtrlJson selects verification
                    // without IO control.
                    val encryptedStr: String = call.argument<String>("encryptedStr")!!
                    val ioCtrlJson: String = call.argument<String>("ioCtrlJson")!!
                    doPaymentVerification(scanTimeout, checkRSSI, connectionTimeout, deviceId, encryptedStr, ioCtrlJson, result)
                }
                else -> result.notImplemented()
            }
        }
    }

    fun getIvKey(scanTimeout: Int, checkRSSI: Int, connectionTimeout: Int, deviceId: String, nonce: String, result: MethodChannel.Result){
        // Each call builds a new manager and replaces the shared one. doPaymentVerification uses
        // whichever manager was stored last; this call's worker keeps its own.
        val manager = PaymentPeripheralManager(this, scanTimeout, checkRSSI, connectionTimeout)
        paymentPeripheralManager = manager

        // The manager calls return their result directly, so they run on a new thread to keep the
        // main thread free.
        Thread(Runnable {
            val retResult = ChannelResult()

            try {
                var cmdRet : Pair<PeripheralResult, String> = Pair(
                    PeripheralResult.FAILED,
                    "send cmd fail."
                )

                cmdRet =
                    if (nonce.isBlank()) {
                        manager.getIVKey(this, scanTimeout, deviceId, checkRSSI, connectionTimeout)
                    } else {
                        val nonceByte = hexToBytes(nonce)
                        manager.getIVKeyWithNonce(nonceByte, this, scanTimeout, deviceId, checkRSSI, connectionTimeout)
                    }

                // The message goes to result on SUCCESS and to errorMsg otherwise, so the other
                // field stays empty.
                if (cmdRet.first == PeripheralResult.SUCCESS) {
                    retResult.result = cmdRet.second
                }else{
                    retResult.errorMsg = cmdRet.second
                }
            } catch(e : Exception){
                // Any exception, including bad hex in the nonce, becomes an error message instead
                // of escaping the thread; one without a message gives its class name.
                retResult.errorMsg = e.message ?: e.toString()
            }

            mainHandler.post {
                // Gson writes both fields, for example {"result":"...","errorMsg":""}, and Dart
                // receives that text as a string.
                result.success(Gson().toJson(retResult))
            }
        }).start()
    }

    fun getRefundRefillInfo(scanTimeout: Int, checkRSSI: Int, connectionTimeout: Int, deviceId: String, nonce: String, result: MethodChannel.Result){
        val manager = PaymentPeripheralManager(this, scanTimeout, checkRSSI, connectionTimeout)
        paymentPeripheralManager = manager

        Thread(Runnable {
            val retResult = ChannelResult()

            try {
                // In the inner pair, first is the data hash and second is the IV key, or the error
                // text on failure.
                var cmdRet : Pair<PeripheralResult, Pair<String, String>> = Pair(
                    PeripheralResult.FAILED,
                    Pair("", "send cmd fail.")
                )

                cmdRet =
                    if (nonce.isBlank()) {
                        // Unlike getIVKey, this call gets no timeouts or RSSI value; only the
                        // manager's constructor received them.
                        manager.getRefundRefillInfo(this, deviceId)
                    } else {
                        val nonceByte = hexToBytes(nonce)
                        manager.getRefundRefillInfoWithNonce(this, deviceId, nonceByte)
                    }
                if (cmdRet.first == PeripheralResult.SUCCESS) {
                    // The inner pair becomes a one-line JSON object string, such as {"ivKey": "k",
                    // "dataHash": "h"}. Gson then escapes it as the result value, so Dart must
                    // decode JSON twice to reach these fields.
                    val retStr = """
                        {"ivKey": "${cmdRet.second.second}", "dataHash": "${cmdRet.second.first}"}
                        """.trimIndent().trimMargin()
                    retResult.result = retStr
                }else{
                    // On failure the error text is in the inner pair's second element; the first
                    // element is ignored.
                    retResult.errorMsg = cmdRet.second.second
                }
            } catch(e : Exception){
                retResult.errorMsg = e.message ?: e.toString()
            }

            mainHandler.post {
                result.success(Gson().toJson(retResult))
            }
        }).start()
    }

    fun doPaymentVerification(scanTimeout: Int, checkRSSI: Int, connectionTimeout: Int, deviceId: String, encryptedStr: String, ioCtrlJson: String, result: MethodChannel.Result){

        // No manager is built here, so the scan and connection settings passed to this method are
        // unused. The settings of the manager stored last apply instead.
        Thread(Runnable {
            val retResult = ChannelResult()

            try {
                // Invalid Base64 throws IllegalArgumentException, which the catch below reports as
                // errorMsg.
                val encryptedBytes = Base64.decode(encryptedStr, Base64.DEFAULT)

                Log.i("ioCtrlJson", ioCtrlJson)

                var cmdRet: Pair<PeripheralResult, String> = Pair(
                    PeripheralResult.FAILED,
                    "send cmd fail."
                )

                // Only an exactly empty string skips IO control. Whitespace reaches JSONObject,
                // which throws, unlike the isBlank checks in the other workers.
                if(ioCtrlJson != ""){
                    // All fourteen keys are required, because getString throws JSONException for a
                    // missing key. getString also turns numeric JSON values into text.
                    val ioCtrlObject = JSONObject(ioCtrlJson)
                    val ioCtrl = IoCtrlParam()
                    ioCtrl.setGpio1(ioCtrlObject.getString("gpio1"))
                    ioCtrl.setGpio2(ioCtrlObject.getString("gpio2"))
                    ioCtrl.setGpio31(ioCtrlObject.getString("gpio31"))
                    ioCtrl.setGpio32(ioCtrlObject.getString("gpio32"))
                    ioCtrl.setGpio4(ioCtrlObject.getString("gpio4"))
                    ioCtrl.setGpio4c(ioCtrlObject.getString("gpio4c"))
                    ioCtrl.setGpio4cCount(ioCtrlObject.getString("gpio4cCount"))
                    ioCtrl.setGpio4cInterval(ioCtrlObject.getString("gpio4cInterval"))
                    ioCtrl.setGpio4dOn(ioCtrlObject.getString("gpio4dOn"))
                    ioCtrl.setGpio4dOff(ioCtrlObject.getString("gpio4dOff"))
                    ioCtrl.setGpio4dInterval(ioCtrlObject.getString("gpio4dInterval"))
                    ioCtrl.setUart(ioCtrlObject.getString("uart"))
                    ioCtrl.setRunStatus(ioCtrlObject.getString("runStatus"))
                    ioCtrl.setLockStatus(ioCtrlObject.getString("lockStatus"))

                    cmdRet = paymentPeripheralManager.doPaymentVerificationWithIoCtrl(encryptedBytes, ioCtrl)
                }else{
                    cmdRet = paymentPeripheralManager.doPaymentVerification(encryptedBytes)
                }

                // result is "true" or "false". errorMsg always holds the second element, even on
                // success.
                retResult.result = (cmdRet.first == PeripheralResult.SUCCESS).toString()
                retResult.errorMsg = cmdRet.second
            } catch(e : Exception){
                retResult.errorMsg = e.message ?: e.toString()
            }

            // The reply is posted back to the main thread, as in the other workers.
            mainHandler.post {
                result.success(Gson().toJson(retResult))
            }
        }).start()
    }

    // Converts a hex string to bytes, padding an odd-length string with a leading zero
    fun hexToBytes(hex: String): ByteArray{
        var byteStr = hex
        // With odd length, "abc" becomes "0abc" and yields bytes 0x0a and 0xbc. An empty string
        // yields an empty array.
        if(hex.length%2 != 0){
            byteStr = "0$hex"
        }

        val nonceByte = ByteArray(byteStr.length/2)
        for(i in 0 until byteStr.length/2){
            // Each pair of hex digits is parsed in base 16 and narrowed to a signed byte, so "ff"
            // gives 255 and then -1. A non-hex character throws NumberFormatException.
            nonceByte[i] = byteStr.substring(2*i, 2*i+2).toInt(16).toByte()
        }

        return nonceByte
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Adds nothing to the default Flutter startup; the channel is set up in
        // configureFlutterEngine.
        super.onCreate(savedInstanceState)
    }
}
