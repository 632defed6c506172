package io.flutter.plugin.platform

import android.media.AudioFocusRequest
import android.media.AudioManager

/** 播报用音频焦点请求的 Builder：短暂获取，允许其他声音降低音量。 */
object f_2 {
    fun i(): AudioFocusRequest.Builder = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)

    fun j(builder: AudioFocusRequest.Builder): AudioFocusRequest.Builder = builder.setAcceptsDelayedFocusGain(false)
}
