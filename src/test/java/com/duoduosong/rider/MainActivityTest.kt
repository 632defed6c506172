/*
 * Checks MainActivity's dial, battery and app-config handlers by playing the Dart side. call looks
 * up the handler the activity left on the stub messenger, feeds it a MethodCall and returns an
 * Answer holding the reply. setUp builds a fresh activity for every test through create, start and
 * resume, so each test gets its own engine and its own handlers. Robolectric does not open the
 * pages a handler asks for; it queues their intents on the application's shadow, and each read of
 * nextStartedActivity takes the oldest one off. A test can therefore check one intent and then
 * check that the queue is empty. Tests that need a launch to fail turn on checkActivities and use
 * makeResolvable to pick the single page that does resolve.
 */
package com.duoduosong.rider

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The dial, battery and app-config channels, through MainActivity as it registers them. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The Robolectric application; the activity's intents are queued on its shadow, so the tests
     * read them from here.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        // setup() runs create, start and resume in order, the same path a real launch takes.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @Test
    fun launchDialOpensTheDialerAndRejectsABlankPhone() {
        // The phone number goes into a tel: URI unchanged, so "10086" must come back as
        // "tel:10086".
        assertEquals(true, call(controller.get(), "app/dial", "launchDial", mapOf("phone" to "10086")).value)
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:10086", dial.dataString)
        // A phone made only of whitespace counts as blank, so the handler must answer NULL_PHONE
        // and not dial.
        assertEquals("NULL_PHONE", call(controller.get(), "app/dial", "launchDial", mapOf("phone" to " ")).errorCode)
        // The dial intent from the first call was already taken off the queue, so null here proves
        // that the blank number started nothing.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun isIgnoringAnswersThePowerManager() {
        // Robolectric's PowerManager reports false until a test sets the flag for this package, as
        // the next line does.
        assertEquals(false, call(controller.get(), "app/battery", "isIgnoring").value)
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, call(controller.get(), "app/battery", "isIgnoring").value)
    }

    @Test
    fun requestIgnoreOpensTheRequestOrFallsBackToTheDetailsPage() {
        // checkActivities is still off, so any intent starts; the direct request page is therefore
        // what goes out.
        assertEquals(true, call(controller.get(), "app/battery", "requestIgnore").value)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)

        // With checks on, the unregistered request intent now throws ActivityNotFoundException,
        // and only the details page resolves, so the test expects true plus a fallback to that
        // page.
        shadowOf(app).checkActivities(true)
        makeResolvable(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}")))
        assertEquals(true, call(controller.get(), "app/battery", "requestIgnore").value)
        val fallback = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, fallback.action)
        assertEquals("package:${app.packageName}", fallback.dataString)
    }

    @Test
    fun goToAppDetailsOpensTheDetailsPage() {
        assertEquals(true, call(controller.get(), "app/appConfig", "goToAppDetails").value)
        val details = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:${app.packageName}", details.dataString)
        // The details intent must carry FLAG_ACTIVITY_NEW_TASK, so the page opens in a task of its
        // own.
        assertTrue(details.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun goToAutoStartSettingOpensTheFirstPageThatLaunches() {
        // Only the MIUI permission editor resolves, so every other candidate the handler tries
        // fails, and this one must be the page that opens.
        shadowOf(app).checkActivities(true)
        val second = ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity")
        makeResolvable(Intent("miui.intent.action.APP_PERM_EDITOR").setComponent(second))
        assertEquals(true, call(controller.get(), "app/appConfig", "goToAutoStartSetting", mapOf("vendor" to "xiaomi")).value)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(second, started.component)
        // The candidate page is told which app to show through the "package" extra.
        assertEquals(app.packageName, started.getStringExtra("package"))
        // Failed attempts leave nothing on the queue, so exactly one intent was recorded.
        assertNull(shadowOf(app).nextStartedActivity)

        // A vendor the handler does not know answers false and starts no page.
        assertEquals(false, call(controller.get(), "app/appConfig", "goToAutoStartSetting", mapOf("vendor" to "nokia")).value)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun getLifecycleTimesReportsTheLastPauseAndResume() {
        // The field starts at 0, so a value above 0 later shows that a pause really set it.
        assertEquals(0L, controller.get().lastPauseTime)
        controller.pause()
        val paused = controller.get().lastPauseTime
        // The resume comes after the pause, so resumeMs can only be equal to or greater than
        // pauseMs.
        controller.resume()
        @Suppress("UNCHECKED_CAST")
        val times = call(controller.get(), "app/appConfig", "getLifecycleTimes").value as Map<String, Long>
        assertTrue(paused > 0)
        assertEquals(paused, times["pauseMs"])
        assertTrue(times["resumeMs"]!! >= paused)
    }

    @Test
    fun unknownMethodsAreNotImplementedOnEveryChannel() {
        for (channel in MainActivity.CHANNELS) {
            // The channel name is the assertion message, so a failure names the channel that
            // answered something else.
            assertTrue(channel, call(controller.get(), channel, "noSuchMethod").notImplemented)
        }
    }

    /** Lets an intent resolve once checkActivities is on, as on a device that has that page. */
    private fun makeResolvable(intent: Intent) {
        // The activityInfo names need not match a real page; the intent only needs to resolve, so
        // checkActivities lets it start.
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "settings"; name = "Page" }
        })
    }
}

/** What a handler answered: the Dart side's view of one call. */
class Answer : MethodChannel.Result {
    /**
     * value stays null after an error or notImplemented, so checks of the form value == true also
     * fail on those paths.
     */
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        value = result
    }

    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
    }

    override fun notImplemented() {
        notImplemented = true
    }
}

/** Sends one call to the handler that MainActivity registered for the channel. */
fun call(activity: MainActivity, channel: String, method: String, arguments: Map<String, Any?>? = null): Answer =
    Answer().also {
        // The Answer is returned as soon as onMethodCall returns, so it shows only what the
        // handler answered before returning. A channel with no handler gives a null platform value
        // here, and the call throws NullPointerException.
        activity.flutterEngine.dartExecutor.binaryMessenger.getHandler(channel).onMethodCall(MethodCall(method, arguments), it)
    }
