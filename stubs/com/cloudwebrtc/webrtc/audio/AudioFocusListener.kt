// Stand-in for the WebRTC plugin's audio-focus change listener that the device switchers are given;
// it only logs each change.
package com.cloudwebrtc.webrtc.audio

import android.media.AudioManager
import android.util.Log

class AudioFocusListener(val kind: Int) : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
        Log.d("AudioFocus", "focus change $focusChange")
    }
}
