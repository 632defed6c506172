package com.duoduosong.rider

import android.content.Context
import android.media.AudioFocusRequest
import app.methodchannel.MethodCallRouter
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * 骑手端入口：为每个 MethodChannel 注册一个 [MethodCallRouter]，handlerId 即其在 [CHANNELS] 中的下标。
 */
class MainActivity : FlutterActivity() {
    /** MainActivity 侧备份的音频焦点请求，由 router 设置和释放。 */
    var audioFocusRequest: AudioFocusRequest? = null
    var lastPauseTime = 0L
    var lastResumeTime = 0L

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        CHANNELS.forEachIndexed { handlerId, name ->
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, name)
                .setMethodCallHandler(MethodCallRouter(this, handlerId))
        }
    }

    override fun onResume() {
        super.onResume()
        lastResumeTime = System.currentTimeMillis()
    }

    override fun onPause() {
        super.onPause()
        lastPauseTime = System.currentTimeMillis()
    }

    companion object {
        val CHANNELS = listOf("app/dial", "app/foreground", "app/battery", "app/appConfig", "app/push")

        fun isServiceRunning(context: Context): Boolean = RiderForegroundService.instance != null
    }
}
