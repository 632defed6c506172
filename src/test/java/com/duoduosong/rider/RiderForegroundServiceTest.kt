/*
 * Checks the app/foreground handlers, with and without RiderForegroundService running. Robolectric
 * only records a started service's intent and runs nothing. deliverServiceIntent does Android's
 * part: it takes the intent off the queue, creates the service the first time, reports the speech
 * engine ready and runs onStartCommand. The controller is kept between deliveries so that
 * stopService reaches the same instance, and tearDown destroys whatever is still alive. busy is
 * static, so setUp resets it before building the activity.
 */
package com.duoduosong.rider

import android.app.Notification
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech

/** The app/foreground channel: the service, audio focus, the play token and native speech. */
@RunWith(RobolectricTestRunner::class)
class RiderForegroundServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow records the last audio focus request made and the last one abandoned, for either
     * holder.
     */
    private val audio = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
    private lateinit var activity: MainActivity
    /**
     * Null until the first delivery; tests that destroy the service themselves set it back to null
     * so that tearDown does not destroy it twice.
     */
    private var service: ServiceController<RiderForegroundService>? = null

    @Before
    fun setUp() {
        // This flag lives on the class, not on an instance, so it would carry over between tests
        // without this reset.
        RiderForegroundService.busy.set(false)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        service?.destroy()
    }

    /** Does Android's part for the service intent the channel started; the speech engine gets ready. */
    private fun deliverServiceIntent(): RiderForegroundService {
        val intent = shadowOf(app).nextStartedService
        // Creates the service only on the first delivery; later intents go to the running
        // instance, as Android would send them.
        val controller = service ?: Robolectric.buildService(RiderForegroundService::class.java, intent).create()
            .also { service = it }
        // Robolectric never calls onInit by itself. The last TextToSpeech built is taken to be the
        // service's, and it is told SUCCESS.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Every delivery uses flags 0 and start id 1.
        return controller.withIntent(intent).startCommand(0, 1).get()
    }

    /**
     * Returns only value, so an error or notImplemented reads as null.
     */
    private fun foreground(method: String, arguments: Map<String, Any?>? = null) = call(activity, "app/foreground", method, arguments).value

    @Test
    fun startAndStopServiceWithItsNotification() {
        assertEquals(false, foreground("isServiceRunning"))
        assertEquals(true, foreground("startService", mapOf("appName" to "Rider")))
        val running = deliverServiceIntent()
        // The notification title comes from the appName argument, here "Rider".
        assertEquals("Rider", shadowOf(running).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(true, foreground("isServiceRunning"))

        assertEquals(true, foreground("stopService"))
        // stopService starts one more intent, and that intent makes the service stop itself.
        deliverServiceIntent()
        assertEquals(true, shadowOf(running).isStoppedBySelf)
        // Robolectric does not destroy a service on stopSelf, so the test destroys it and forgets
        // the controller before asking again.
        service!!.destroy()
        service = null
        assertEquals(false, foreground("isServiceRunning"))
    }

    @Test
    fun audioFocusIsHeldByMainActivityWithoutTheService() {
        assertEquals(true, foreground("requestAudioFocus"))
        // With no service, the activity keeps its own request in this field until focus is
        // abandoned.
        val request = activity.audioFocusRequest!!
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, request.focusGain)
        assertEquals(AudioAttributes.CONTENT_TYPE_SPEECH, request.audioAttributes.contentType)
        assertEquals(true, foreground("abandonAudioFocus"))
        assertNull(activity.audioFocusRequest)
        // The exact request that was granted must be the one given back.
        assertSame(request, audio.lastAbandonedAudioFocusRequest)
    }

    @Test
    fun audioFocusIsHeldByTheRunningService() {
        foreground("startService", mapOf("appName" to "Rider"))
        deliverServiceIntent()
        assertEquals(true, foreground("requestAudioFocus"))
        // While the service runs, the activity holds no request, so the request seen in
        // AudioManager is the service's, recognisable by its notification usage.
        assertNull(activity.audioFocusRequest)
        val request = audio.lastAudioFocusRequest.audioFocusRequest
        assertEquals(AudioAttributes.USAGE_NOTIFICATION, request.audioAttributes.usage)
        assertEquals(true, foreground("abandonAudioFocus"))
        assertSame(request, audio.lastAbandonedAudioFocusRequest)
    }

    @Test
    fun playTokenIsFreedWhenSpeechEndsOrIsStopped() {
        foreground("startService", mapOf("appName" to "Rider"))
        deliverServiceIntent()
        assertEquals(true, foreground("claimPlayToken"))
        // The token is already held, so a second claim fails.
        assertEquals(false, foreground("claimPlayToken"))
        assertEquals(true, foreground("nativeTtsSpeak", mapOf("text" to "新订单")))
        // Runs the work the speech left on the main looper; the test expects this to end the
        // utterance and free the token.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, foreground("claimPlayToken"))

        // stopNetworkTts answers null, and it also stops the native engine and frees the held
        // token, which the next two lines check.
        assertNull(foreground("stopNetworkTts"))
        assertEquals(true, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped)
        assertEquals(true, foreground("claimPlayToken"))
    }

    @Test
    fun nativeTtsSpeakSpeaksOnlyThroughTheRunningService() {
        // Before the service runs, speaking is refused with false.
        assertEquals(false, foreground("nativeTtsSpeak", mapOf("text" to "新订单")))
        foreground("startService", mapOf("appName" to "Rider"))
        deliverServiceIntent()
        assertEquals(true, foreground("nativeTtsSpeak", mapOf("text" to "新订单")))
        assertEquals(listOf("新订单"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList)
        // The service publishes its running instance statically, and the test expects it to still
        // be set.
        assertNotNull(RiderForegroundService.instance)
    }
}
