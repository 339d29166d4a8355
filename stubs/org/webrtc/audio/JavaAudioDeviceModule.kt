// Stand-in for WebRTC's Java audio device module (the device itself is not rebuilt): it only knows
// whether it is recording.
package org.webrtc.audio

class JavaAudioDeviceModule(var recording: Boolean) {
    fun requestStopRecording() {
        check(recording) { "not recording" }
        recording = false
    }
}
