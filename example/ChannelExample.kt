// Plays the Dart side, since no Flutter host runs here: starts the app's MainActivity under
// Robolectric and sends each call in the file named by -Dcalls on the app's channel.
package com.mimevel.mysecuxpay

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Robolectric supplies the Android classes and the main Looper that MainActivity and the reply
 * loop need on a plain JVM.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelExample {
    @Test
    fun run() {
        // setup() runs onCreate, which builds the engine and calls configureFlutterEngine, so the
        // app's handler is registered before the first send.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val calls = JSONArray(File(System.getProperty("calls", "example/calls.json")).readText())
        for (i in 0 until calls.length()) {
            val method = calls.getJSONObject(i).getString("method")
            val args = calls.getJSONObject(i).getJSONObject("arguments")
            val reply = try {
                // Each argument keeps the type org.json parsed it to, such as Integer or String,
                // and a JSON null arrives as JSONObject.NULL rather than null.
                send(activity, method, args.keys().asSequence().associateWith(args::get))
            } catch (e: Exception) {
                // A failing call prints its exception text, and the loop goes on with the next
                // call.
                e.toString()
            }
            println("$method -> $reply")
        }
    }

    companion object {
        // Sends one call through the app's engine and messenger, then runs the main looper until
        // the worker thread's reply is posted.
        fun send(activity: MainActivity, method: String, arguments: Map<String, Any?>): String? {
            var reply : String? = null
            activity.flutterEngine.dartExecutor.binaryMessenger.send(activity.channelName, MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result as String }
                override fun notImplemented() { reply = "notImplemented" }
            })
            // A reply still null after 5000 ms is returned as null, as it is when the handler
            // never answers.
            val deadline = System.currentTimeMillis() + 5000
            while (reply == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(5)
                shadowOf(Looper.getMainLooper()).idle()
            }
            return reply
        }
    }
}
