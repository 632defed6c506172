/*
 * Checks the compensate call on app/push against the stub push helper and plugin. setUp resets the
 * process-wide helper and then leaves one notification held inside it, because Dart is not yet
 * marked ready and no channel is set. The first test gives the plugin a cached channel on this
 * activity's messenger and expects compensate to send the held notification through it. The second
 * test has no cached channel; it expects nothing to be sent, but the ready flag must stay set for
 * a channel that comes later.
 */
package com.duoduosong.rider

import com.jiguang.jpush.JPushHelper
import com.jiguang.jpush.JPushPlugin
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** app/push compensate: the push plugin's cached channel, or the fallback without one. */
@RunWith(RobolectricTestRunner::class)
class PushHandshakeTest {
    private lateinit var activity: MainActivity
    /**
     * A getter, so it always follows the activity that setUp built for the current test.
     */
    private val messenger get() = activity.flutterEngine.dartExecutor.binaryMessenger
    /**
     * A singleton whose state outlives each test, which is why setUp clears it first.
     */
    private val helper = JPushHelper.getInstance()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        JPushPlugin.bindingChannelCache.clear()
        helper.setMethodChannel(null, null)
        helper.setDartIsReady(false)
        // Comes after the reset; with a channel left over from an earlier test, this notification
        // would be sent at once instead of held.
        helper.onNotificationArrived(mapOf("title" to "新订单"))
    }

    @Test
    fun compensateHandsTheCachedChannelToTheHelper() {
        JPushPlugin().onAttachedToEngine(messenger)
        assertEquals(true, call(activity, "app/push", "compensate").value)
        // BinaryMessenger records "channel method arguments", and a Map prints as {title=新订单}.
        assertEquals(listOf("jpush onReceiveNotification {title=新订单}"), messenger.sentToDart)
    }

    @Test
    fun compensateFallsBackToMarkingDartReady() {
        assertEquals(true, call(activity, "app/push", "compensate").value)
        assertEquals(emptyList<String>(), messenger.sentToDart)
        // Dart was marked ready: the held notification goes out as soon as a channel is set.
        helper.setMethodChannel(MethodChannel(messenger, "jpush"), "later")
        // setMethodChannel alone sends nothing, so the test dispatches. One message means the
        // notification was still held and the ready flag was still set.
        helper.dispatchNotification()
        assertEquals(1, messenger.sentToDart.size)
    }
}
