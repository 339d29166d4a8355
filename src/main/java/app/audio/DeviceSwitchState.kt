package app.audio

import android.content.Context

import devices.DeviceSwitcher

// One call's audio device switch: built on the first run and kept for the later ones.
class DeviceSwitchState(val context: Context) {
    var deviceSwitch: DeviceSwitcher? = null
    var started = false

    companion object {
        /**
         * Replaces any listener the switcher had, so only one listener is told of changes.
         */
        fun attachListener(switcher: DeviceSwitcher, listener: DeviceListener) {
            switcher.listener = listener
        }
    }
}

// Device kinds (AudioDeviceInfo types), most preferred first.
class PreferredDevices(val devices: List<Int>)

interface DeviceListener {
    /**
     * selected is null only when nothing is offered.
     */
    fun onDevicesChanged(available: List<Int>, selected: Int?)
}

// The change callback a switcher is started with: passes each change on to its attached listener.
class DeviceChangeCallback(val kind: Int) {
    fun onChanged(switcher: DeviceSwitcher, available: List<Int>, selected: Int?) {
        // With no listener attached, the change is dropped.
        switcher.listener?.onDevicesChanged(available, selected)
    }
}
