/*
 * Registers an AudioDeviceCallback that logs and runs the given action on each device addition or
 * removal, delivered on the given handler's thread. Each call to start registers a further
 * callback.
 */
package scanner

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler

import core.SwitchLogger

// Tells of every added or removed audio device, on the given handler.
class DeviceScanner(val audioManager: AudioManager, val handler: Handler, val logger: SwitchLogger) {
    fun start(onChange: () -> Unit) {
        audioManager.registerAudioDeviceCallback(object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<AudioDeviceInfo>) {
                logger.log("devices added")
                onChange()
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<AudioDeviceInfo>) {
                logger.log("devices removed")
                onChange()
            }
        }, handler)
    }
}
