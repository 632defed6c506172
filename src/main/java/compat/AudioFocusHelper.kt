package compat

import android.media.AudioFocusRequest
import android.media.AudioManager

/** 音频焦点请求的 API 26+ 调用，集中在此处。 */
object AudioFocusHelper {
    /** 构建新请求前调用；当前平台上无需准备。 */
    fun prepareFocusRequest() {
    }

    fun abandonFocusRequest(audioManager: AudioManager, request: AudioFocusRequest) {
        audioManager.abandonAudioFocusRequest(request)
    }
}
