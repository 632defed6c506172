/*
 * Routes Flutter method-channel calls to native Android work, choosing one of five handlers by the
 * integer handlerId fixed at construction, so each router instance serves one channel. Each
 * handler switches on call.method, does its platform work and answers through the
 * MethodChannel.Result. That work covers dialing, starting or stopping the foreground service,
 * audio focus, battery-optimization and settings screens, and push re-binding. State shared across
 * calls lives outside the router: the activity's audioFocusRequest and lifecycle timestamps, and
 * the service's static instance and busy flag. Most failures are caught and turned into a false or
 * error result rather than thrown to the channel.
 */
package app.methodchannel

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import com.duoduosong.rider.MainActivity
import com.duoduosong.rider.RiderForegroundService
import com.jiguang.jpush.JPushHelper
import com.jiguang.jpush.JPushPlugin
import compat.AudioFocusHelper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap

/**
 * MainActivity 各 MethodChannel 共用的 handler，按 [handlerId] 分派到对应的处理逻辑。
 */
class MethodCallRouter(
    val activity: MainActivity,
    val handlerId: Int,
) : MethodChannel.MethodCallHandler {
    /**
     * Dispatch depends only on handlerId, not on the channel's name. Ids 0 to 3 pick fixed
     * handlers, and any other value, including negatives, goes to the push handler. A channel
     * built with id 7 therefore answers notImplemented for everything except compensate.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (handlerId) {
            0 -> onDialChannelMethodCall(call, result)
            1 -> onForegroundChannelMethodCall(call, result)
            2 -> onBatteryChannelMethodCall(call, result)
            3 -> onAppConfigChannelMethodCall(call, result)
            else -> onPushChannelMethodCall(call, result)
        }
    }
    /**
     * 拨号 handler：launchDial 打开系统拨号页并填入号码。
     */
    private fun onDialChannelMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "launchDial" -> {
                // argument returns null when the key is absent, so a missing or blank phone takes
                // the NULL_PHONE branch instead of opening an empty dialer.
                val phone = call.argument<String>("phone")
                if (!phone.isNullOrBlank()) {
                    try {
                        // ACTION_DIAL only opens the dialer with the number filled in; the user
                        // still presses call. For phone "123" the URI is tel:123.
                        activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
                        result.success(true)
                    } catch (e: ActivityNotFoundException) {
                        // This clause must stay before the general Exception clause, or that
                        // clause would catch the missing-dialer case and report the generic ERROR
                        // code.
                        result.error("NO_ACTIVITY", "No dial activity found", null)
                    } catch (e: Exception) {
                        result.error("ERROR", "Failed to launch dial", null)
                    }
                } else {
                    result.error("NULL_PHONE", "Phone is null or empty", null)
                }
            }
            else -> {
                result.notImplemented()
            }
        }
    }
    /**
     * JPush 补偿握手 handler：先尝试反射取 JPushPlugin 缓存的 channel，失败时 fallback。
     */
    private fun onPushChannelMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "compensate" -> {
                try {
                    // Getting the helper sits in the outer try, so a failure here ends in
                    // HANDSHAKE_FAILED, while reflection failures are handled by the inner try and
                    // only lead to the fallback.
                    val jpush = JPushHelper.getInstance()
                    var compensated = false
                    // ── 尝试反射补偿
                    try {
                        // Reads JPushPlugin's bindingChannelCache field by reflection. A missing
                        // field, an access problem or a bad cast throws, lands in the inner catch
                        // and leaves compensated false.
                        val cacheField = JPushPlugin::class.java.getDeclaredField("bindingChannelCache").apply {
                            isAccessible = true
                        }
                        // get(null) reads the field without an instance. as? yields null when the
                        // field holds anything other than a ConcurrentHashMap, and that case is
                        // then handled like an empty cache.
                        val cache = cacheField.get(null) as? ConcurrentHashMap<*, *>
                        // Only one entry is used. With several cached bindings, which entry comes
                        // first follows ConcurrentHashMap's iteration order, which has no fixed
                        // ordering.
                        val firstEntry = cache?.entries?.firstOrNull()
                        if (firstEntry != null) {
                            // The unchecked casts expect a String key and a MethodChannel value;
                            // any other types throw ClassCastException, caught below.
                            jpush.setMethodChannel(firstEntry.value as MethodChannel, firstEntry.key as String)
                            jpush.setContext(activity.applicationContext)
                            jpush.setDartIsReady(true)
                            jpush.dispatchNotification()
                            Log.d("JPushHandshake", "channel compensation via reflection: bindingId=${firstEntry.key}")
                            // compensated is set only after all four calls return. If any of them
                            // throws, the fallback runs setContext, setDartIsReady and
                            // dispatchNotification again.
                            compensated = true
                        } else {
                            Log.w("JPushHandshake", "bindingChannelCache is empty")
                        }
                    } catch (e: Exception) {
                        Log.w(
                            "JPushHandshake",
                            "reflection failed (JPush SDK API changed?): ${e.javaClass.simpleName}: ${e.message}. Falling back to setDartIsReady only."
                        )
                    }
                    // ── fallback：不依赖 channel 句柄
                    if (!compensated) {
                        // The same steps as the reflective path, minus setMethodChannel, so no
                        // channel is set on the helper on this path.
                        jpush.setContext(activity.applicationContext)
                        jpush.setDartIsReady(true)
                        jpush.dispatchNotification()
                        Log.d("JPushHandshake", "channel compensation via fallback (setDartIsReady only)")
                    }
                    // 两条路径都视为补偿完成
                    result.success(true)
                } catch (e: Exception) {
                    // Reached only when something outside the inner try throws, such as
                    // getInstance or one of the fallback calls; the exception message is passed to
                    // Dart as the error message.
                    Log.e("JPushHandshake", "compensation failed fatally: ${e.javaClass.simpleName}: ${e.message}")
                    result.error("HANDSHAKE_FAILED", e.message, null)
                }
            }
            else -> {
                result.notImplemented()
            }
        }
    }
    /**
     * 前台服务 handler：启停 [RiderForegroundService]、音频焦点、播报 token 与原生 TTS。
     */
    private fun onForegroundChannelMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startService" -> {
                // A missing appName becomes an empty string, which is still put into the extra.
                val appName = call.argument<String>("appName") ?: ""
                try {
                    val intent = Intent(activity.applicationContext, RiderForegroundService::class.java).apply {
                        // The action string is what separates start from stop for the same service
                        // class. The stop case sends ACTION_STOP through startService instead of
                        // calling Context.stopService.
                        action = "ACTION_START"
                        putExtra("extra_app_name", appName)
                    }
                    // Android O (26) 起后台启动需走 startForegroundService
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // On API 26 and later the platform requires a service started this way to
                        // call startForeground soon after starting.
                        activity.startForegroundService(intent)
                    } else {
                        activity.startService(intent)
                    }
                    // true means the intent was handed to the system, not that the service is
                    // already running.
                    result.success(true)
                } catch (e: Exception) {
                    result.error("START_FAILED", e.message, null)
                }
            }
            "stopService" -> {
                try {
                    val intent = Intent(activity.applicationContext, RiderForegroundService::class.java).apply {
                        action = "ACTION_STOP"
                    }
                    // Plain startService is used on every API level for stop, so the service
                    // receives ACTION_STOP as a start command.
                    activity.startService(intent)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("STOP_FAILED", e.message, null)
                }
            }
            "isServiceRunning" -> {
                try {
                    // A thrown check is reported to Dart as false, not as an error.
                    result.success(MainActivity.isServiceRunning(activity.applicationContext))
                } catch (e: Exception) {
                    Log.e("ForegroundService", "isServiceRunning check failed: ${e.message}")
                    result.success(false)
                }
            }
            "requestAudioFocus" -> {
                try {
                    // A live service instance takes precedence; the activity-side code below runs
                    // only when instance is null.
                    val service = RiderForegroundService.instance
                    val granted = if (service != null) {
                        service.requestAudioFocus()
                    } else {
                        // Service 未运行时走 MainActivity 侧备份实现
                        val audioManager = activity.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // 每次 request 入口先 abandon 旧请求 + null 化
                            activity.audioFocusRequest?.let { AudioFocusHelper.abandonFocusRequest(audioManager, it) }
                            // The old request is released and the field cleared before a new one
                            // is built, so at most one activity-side request is kept.
                            activity.audioFocusRequest = null
                            val attrs = AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build()
                            AudioFocusHelper.prepareFocusRequest()
                            // Asks for transient focus that lets other audio duck. also stores the
                            // built request on the activity before requestAudioFocus runs, so it
                            // is kept even when focus is denied, and abandonAudioFocus can still
                            // release it. Delayed gain is refused, so the answer is granted or
                            // not, never delayed.
                            audioManager.requestAudioFocus(
                                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                                    .setAudioAttributes(attrs)
                                    .setAcceptsDelayedFocusGain(false)
                                    .build()
                                    .also { activity.audioFocusRequest = it }
                            ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                        } else {
                            // Before API 26 the stream-based call is used with a null listener, so
                            // no focus-change callbacks are delivered for this request.
                            @Suppress("DEPRECATION")
                            audioManager.requestAudioFocus(
                                null,
                                AudioManager.STREAM_NOTIFICATION,
                                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                            ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                        }
                    }
                    result.success(granted)
                } catch (e: Exception) {
                    Log.e("ForegroundService", "requestAudioFocus failed: ${e.message}")
                    // A failure reports false, the same answer Dart gets for a denied request.
                    result.success(false)
                }
            }
            "abandonAudioFocus" -> {
                // Service.instance 优先放焦点，再释放 MainActivity 侧持有的请求
                try {
                    // Both sides are released in turn, because either the service or the activity
                    // may have taken focus on an earlier request.
                    RiderForegroundService.instance?.abandonAudioFocus()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Only the API 26+ request object is released here. Clearing the field
                        // makes a second abandon call do nothing on the activity side.
                        activity.audioFocusRequest?.let { focusReq ->
                            val audioManager = activity.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                            AudioFocusHelper.abandonFocusRequest(audioManager, focusReq)
                            activity.audioFocusRequest = null
                        }
                    }
                    result.success(true)
                } catch (e: Exception) {
                    Log.e("ForegroundService", "abandonAudioFocus failed: ${e.message}")
                    result.success(false)
                }
            }
            "claimPlayToken" -> {
                // CAS false→true 抢播报 token；返回 true = claim 成功，异常时也返回 true。
                try {
                    // compareAndSet flips busy from false to true atomically, so when two callers
                    // race only one gets true. Nothing here sets busy back, so later claims return
                    // false until busy is false again.
                    val claimed = RiderForegroundService.busy.compareAndSet(false, true)
                    val msg = "claimPlayToken: claimed=$claimed"
                    Log.i("RiderForegroundService", msg)
                    Log.d("ForegroundService", msg)
                    result.success(claimed)
                } catch (e: Exception) {
                    Log.e("ForegroundService", "claimPlayToken failed: ${e.message}")
                    result.success(true)
                }
            }
            "nativeTtsSpeak" -> {
                // instance 为 null 时返回 false
                val text = call.argument<String>("text").orEmpty()
                try {
                    val service = RiderForegroundService.instance
                    if (service != null) {
                        // A missing text argument arrives as an empty string, and speakText's
                        // boolean is passed to Dart unchanged.
                        val spoke = service.speakText(text)
                        result.success(spoke)
                    } else {
                        Log.w("ForegroundService", "nativeTtsSpeak: service not running, text=$text")
                        result.success(false)
                    }
                } catch (e: Exception) {
                    Log.e("ForegroundService", "nativeTtsSpeak failed: ${e.message}")
                    result.success(false)
                }
            }
            "stopNetworkTts" -> {
                // 中断网络 TTS 播放；instance 为 null 时静默返回。
                try {
                    val service = RiderForegroundService.instance
                    if (service != null) {
                        service.stopNetworkTts()
                    }
                    // Dart gets null whether the stop ran, the service was absent or the call
                    // failed, so it cannot tell these apart.
                    result.success(null)
                } catch (e: Exception) {
                    Log.e("ForegroundService", "stopNetworkTts failed: ${e.message}")
                    result.success(null)
                }
            }
            else -> result.notImplemented()
        }
    }
    /**
     * 电池优化 handler。
     *
     * - isIgnoring: 查询是否已忽略电池优化
     * - requestIgnore: 弹系统忽略电池优化请求页，
     *   不支持 REQUEST_IGNORE_BATTERY_OPTIMIZATIONS 时降级 ACTION_APPLICATION_DETAILS_SETTINGS。
     */
    private fun onBatteryChannelMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isIgnoring" -> {
                try {
                    val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                    // Queries the exemption for this app's own package only.
                    val ignoring = powerManager.isIgnoringBatteryOptimizations(activity.packageName)
                    Log.d("BatteryOpt", "isIgnoring: $ignoring")
                    result.success(ignoring)
                } catch (e: Exception) {
                    Log.e("BatteryOpt", "isIgnoring failed: ${e.message}")
                    result.success(true) // 失败时按已豁免处理
                }
            }
            "requestIgnore" -> {
                try {
                    // 第一档：官方标准电池白名单弹窗
                    var launched = true
                    try {
                        // The package: URI names this app, so the system request screen asks about
                        // this app in particular.
                        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${activity.packageName}"))
                        activity.startActivity(intent)
                        Log.d("BatteryOpt", "requestIgnore: launched ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                    } catch (e: ActivityNotFoundException) {
                        // 第二档降级：应用详情页，让用户手动加白名单
                        launched = false
                        Log.w("BatteryOpt", "ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS not supported, fallback")
                    }
                    if (!launched) {
                        val detailIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}"))
                        // If the details screen also fails to open, the exception reaches the
                        // outer catch and the call returns false.
                        activity.startActivity(detailIntent)
                        Log.d("BatteryOpt", "requestIgnore: launched ACTION_APPLICATION_DETAILS_SETTINGS (fallback)")
                    }
                    // true only means a settings screen was opened, not that the user granted the
                    // exemption; Dart must call isIgnoring again to learn the outcome.
                    result.success(true)
                } catch (e: Exception) {
                    Log.e("BatteryOpt", "requestIgnore failed: ${e.message}")
                    result.success(false)
                }
            }
            else -> result.notImplemented()
        }
    }
    /**
     * 应用设置 handler。
     *
     * goToAutoStartSetting 依 `call.argument<String>("vendor")` 取厂商自启动设置页候选 Intent，
     * 逐条启动，首条成功即终止；全失败返回 false。
     */
    private fun onAppConfigChannelMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "goToAppDetails" -> {
                try {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}"))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                    // Any failure to open the screen, including a missing activity, is reported as
                    // false rather than as an error.
                    result.success(true)
                } catch (e: Exception) {
                    result.success(false)
                }
            }
            "goToAutoStartSetting" -> {
                // A missing vendor becomes "other", which matches no list. The loop then has
                // nothing to try and the call returns false.
                val vendor = call.argument<String>("vendor") ?: "other"
                val intents = getAutoStartIntents(vendor)
                var success = false
                // Candidates are tried in list order, and the first startActivity that does not
                // throw ends the loop. Example: with three candidates where the first component is
                // absent, the first throws and is logged, the second opens, and the result is true
                // without trying the third.
                for (intent in intents) {
                    try {
                        // addFlags changes the intent itself, but getAutoStartIntents builds new
                        // intents on every call, so flags never pile up across calls.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                        Log.d("AutoStart", "launched vendor=$vendor intent=${intent.component ?: intent.action}")
                        success = true
                        break
                    } catch (e: Exception) {
                        Log.w("AutoStart", "intent failed: ${intent.component ?: intent.action}, ${e.message}")
                    }
                }
                result.success(success)
            }
            "getLifecycleTimes" -> {
                // Both timestamps are read from the activity when the call arrives and returned
                // together in one map keyed pauseMs and resumeMs.
                val pauseMs = activity.lastPauseTime
                val resumeMs = activity.lastResumeTime
                result.success(mapOf("pauseMs" to pauseMs, "resumeMs" to resumeMs))
            }
            else -> {
                result.notImplemented()
            }
        }
    }
    /**
     * 各厂商自启动 / 后台管理设置页的候选 Intent，按尝试顺序排列；未知厂商返回空表。
     */
    private fun getAutoStartIntents(vendor: String): List<Intent> {
        // Matching is exact and case-sensitive, so a key with different case falls to the empty
        // list. Each call builds new Intent objects, so callers may change them freely.
        return when (vendor) {
            "huawei" -> listOf(
                Intent().setAction("huawei.intent.action.HSM_BOOTAPP_MANAGER"),
                Intent().setClassName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                ),
                Intent().setClassName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"
                ),
            )
            "xiaomi" -> listOf(
                Intent().apply {
                    action = "miui.intent.action.APP_PERM_EDITOR"
                    // The explicit class set here picks the target screen, and the action is
                    // carried along with it.
                    setClassName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity"
                    )
                    // This list passes the app under the extra key "package", while a later list
                    // uses "packageName" for the same value.
                    putExtra("package", activity.packageName)
                },
                Intent().apply {
                    action = "miui.intent.action.APP_PERM_EDITOR"
                    setClassName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.permissions.AppPermissionsEditorActivity"
                    )
                    putExtra("package", activity.packageName)
                },
                Intent().setClassName("com.miui.securitycenter", "com.miui.securitycenter.MainActivity"),
            )
            "oppo" -> listOf(
                Intent().setClassName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                ),
                Intent().setClassName(
                    "com.oppo.safe",
                    "com.oppo.safe.permission.startup.StartupAppListActivity"
                ),
                Intent().apply {
                    action = "action.coloros.safecenter"
                    // Action and explicit class are both set, and the class still decides which
                    // screen opens.
                    setClassName("com.coloros.safecenter", "com.coloros.safecenter.AMainActivity")
                },
            )
            "vivo" -> listOf(
                Intent().setClassName(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                ),
                Intent().setClassName(
                    "com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
                ),
                Intent().setClassName(
                    "com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"
                ),
            )
            "meizu" -> listOf(
                Intent().apply {
                    setClassName("com.meizu.safe", "com.meizu.safe.permission.SmartPermissionActivity")
                    // This list has one candidate, so if it fails goToAutoStartSetting returns
                    // false.
                    putExtra("packageName", activity.packageName)
                }
            )
            "samsung" -> listOf(
                Intent().setClassName(
                    "com.samsung.android.lool",
                    "com.samsung.android.sm.battery.ui.BatteryActivity"
                ),
                Intent().setClassName(
                    "com.samsung.android.sm.battery",
                    "com.samsung.android.sm.battery.ui.BatteryActivity"
                ),
            )
            else -> emptyList()
        }
    }
}
