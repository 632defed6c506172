/*
 * Turns system properties into a scripted session with the app, so Robolectric's JUnit run acts as
 * both Android and Dart. run builds the activity and optionally sets up the push plugin and
 * helper. It then sends each scripted call to the registered handler. After each call it runs the
 * main looper, lets actAsAndroid play out the started activities and services, and prints and
 * clears what was sent to Dart, so every block of output belongs to one call. The service
 * controller and the start id live in fields, so a service started by one call receives the
 * intents of later calls.
 */
package example

import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.duoduosong.rider.MainActivity
import com.duoduosong.rider.RiderForegroundService
import com.jiguang.jpush.JPushHelper
import com.jiguang.jpush.JPushPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The app's start: Robolectric is the Android host and this example plays the Dart side. It builds
 * MainActivity through create, start and resume, sends each call of -Dcalls ("channel method {json
 * arguments}", separated by ';') to the handler registered for that channel, and prints each result,
 * each intent Android was asked to start and each message sent to Dart. Started service intents are
 * delivered to the service as Android would, and the service is destroyed once it stopped itself.
 * -Dpush.attach=true attaches the push plugin; -Dpush.notification={json} hands the push helper a
 * notification before Dart is ready.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    private val app = RuntimeEnvironment.getApplication()
    private var service: ServiceController<RiderForegroundService>? = null
    /**
     * Grows by one for each service intent delivered, so the first start id is 1.
     */
    private var startId = 0

    /**
     * Prints whatever a handler reports, whenever it reports it; a late reply shows under a later
     * call's heading.
     */
    private val printer = object : MethodChannel.Result {
        override fun success(result: Any?) = println("  result: $result")
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
            println("  error: $errorCode $errorMessage")
        override fun notImplemented() = println("  notImplemented")
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        // Runs before the notification below, so the plugin's channel is cached by the time the
        // helper holds a notification.
        if (System.getProperty("push.attach") == "true") JPushPlugin().onAttachedToEngine(messenger)
        System.getProperty("push.notification")?.let { JPushHelper.getInstance().onNotificationArrived(toMap(JSONObject(it))) }
        // For example, -Dcalls="app/dial launchDial {\"phone\":\"10086\"}; app/battery isIgnoring"
        // gives two calls. Empty pieces, such as the one after a trailing ';', are dropped, and an
        // unset property gives no calls.
        val calls = System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
        for (line in calls) {
            // The limit of 3 keeps JSON with spaces in one piece: "app/dial launchDial {"phone":
            // "1"}" splits into the channel, the method and the whole JSON.
            val parts = line.split(Regex("\\s+"), 3)
            println("> $line")
            val handler = messenger.getHandler(parts[0])
            if (handler == null) {
                println("  no handler on channel ${parts[0]}")
            } else {
                // With no method, an empty name is sent; with no JSON, the arguments are null.
                handler.onMethodCall(MethodCall(parts.getOrElse(1) { "" }, parts.getOrNull(2)?.let { toMap(JSONObject(it)) }), printer)
            }
            // Runs the work that handlers posted to the main looper before the started intents and
            // messages are collected.
            shadowOf(Looper.getMainLooper()).idle()
            actAsAndroid()
            messenger.sentToDart.forEach { println("  sent to Dart: $it") }
            // Cleared so that the next call prints only its own messages.
            messenger.sentToDart.clear()
        }
    }

    private fun actAsAndroid() {
        // generateSequence stops at the first null, so this drains every activity intent the call
        // queued.
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("  activity started: ${describe(it)}") }
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            println("  service started: ${describe(intent)}")
            // A service is created only when none is alive. The speech engine is told it is ready
            // just once, after creation.
            val controller = service ?: Robolectric.buildService(RiderForegroundService::class.java, intent).create().also {
                service = it
                // The device's speech engine reports that it is ready.
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
            }
            controller.withIntent(intent).startCommand(0, ++startId)
            val shadow = shadowOf(controller.get())
            // Null when the service has never gone to the foreground; the title is the one set
            // there.
            shadow.lastForegroundNotification?.let {
                println("  foreground notification: ${it.extras.getString(Notification.EXTRA_TITLE)}")
            }
            // Robolectric does not destroy a service that stopped itself. It is destroyed and
            // forgotten here, so the next start builds a fresh one.
            if (shadow.isStoppedBySelf) {
                controller.destroy()
                service = null
                println("  service stopped itself and was destroyed")
            }
        }
    }

    private fun describe(intent: Intent) = buildString {
        append("action=${intent.action}, data=${intent.data}, component=${intent.component?.flattenToShortString()}")
        intent.extras?.let { extras -> append(", extras=${extras.keySet().associateWith { extras.get(it) }}") }
    }

    /**
     * Converts only the top level: {"a":null,"b":1} gives {a=null, b=1}, while nested objects and
     * arrays stay as JSONObject and JSONArray.
     */
    private fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { key -> json.get(key).takeUnless { it == JSONObject.NULL } }
}
