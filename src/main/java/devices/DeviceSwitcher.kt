/*
 * Chooses the call's audio device and routes audio to it. The base switcher rescans and reselects
 * on start and on each preference change, and reports every result to the start callback. It
 * routes only after activate has put audio into communication mode. The modern switcher also
 * reselects whenever a device is added or removed, while the legacy one infers the devices from
 * audio manager flags.
 */
package devices

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager

import app.audio.DeviceChangeCallback
import app.audio.DeviceListener

import core.SwitchLogger

import scanner.DeviceScanner

// Picks the audio device for a call from those the platform offers, and routes audio to it.
abstract class DeviceSwitcher(val context: Context, val helper: AudioDeviceHelper, var preferredDevices: List<Int>) {
    /**
     * Read by DeviceChangeCallback on each change; null drops the change.
     */
    var listener: DeviceListener? = null
    var available: List<Int> = emptyList()
    var selected: Int? = null
    /**
     * Set by activate and never cleared; until then, select records its choice without routing.
     */
    private var active = false
    private var callback: DeviceChangeCallback? = null
    val audioManager: AudioManager get() = helper.audioManager

    // The device kinds offered now.
    protected abstract fun scan(): List<Int>

    protected abstract fun route(device: Int)

    /**
     * Stored before select, so the first choice is already reported.
     */
    open fun start(callback: DeviceChangeCallback) {
        this.callback = callback
        select()
    }

    fun activate() {
        helper.enterCommunication()
        active = true
        selected?.let { route(it) }
    }

    fun setPreferred(devices: List<Int>) {
        preferredDevices = devices
        select()
    }

    // The first offered device in the preferred order becomes the selection, else the first offered.
    protected fun select() {
        available = scan()
        // E.g. preferred [headset, speaker] with offered [earpiece, speaker] gives speaker; no
        // preferred match gives the first offered; nothing offered gives null.
        selected = preferredDevices.firstOrNull { it in available } ?: available.firstOrNull()
        helper.logger.log("selected $selected of $available")
        if (active) {
            selected?.let { route(it) }
        }
        callback?.onChanged(this, available, selected)
    }
}

class AudioDeviceHelper(
    val context: Context,
    val logger: SwitchLogger,
    val audioManager: AudioManager,
    val focusListener: AudioManager.OnAudioFocusChangeListener
) {
    fun enterCommunication() {
        // The focus result is only logged; the mode is set whatever it is.
        val focus = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        logger.log("audio focus $focus")
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    }
}

// API 31 and later: the platform's communication devices, re-read whenever a device comes or goes.
class ModernDeviceSwitcher(
    context: Context,
    val focusListener: AudioManager.OnAudioFocusChangeListener,
    val scanner: DeviceScanner,
    val logger: SwitchLogger,
    devices: List<Int>,
    helper: AudioDeviceHelper,
    val flags: Int
) : DeviceSwitcher(context, helper, devices) {
    override fun start(callback: DeviceChangeCallback) {
        super.start(callback)
        // Started after the first select; each device change reruns select, which routes at once
        // if active.
        scanner.start { select() }
    }

    override fun scan() = audioManager.availableCommunicationDevices.map { it.type }

    override fun route(device: Int) {
        // A kind that is no longer offered is not routed.
        audioManager.availableCommunicationDevices.firstOrNull { it.type == device }?.let {
            audioManager.setCommunicationDevice(it)
        }
    }
}

// Before API 31: the devices the audio manager's own state tells of, routed by speakerphone and SCO.
class LegacyDeviceSwitcher(
    context: Context,
    loggingEnabled: Boolean,
    focusListener: AudioManager.OnAudioFocusChangeListener,
    devices: List<Int>
) : DeviceSwitcher(
    context,
    AudioDeviceHelper(context, SwitchLogger(loggingEnabled), context.getSystemService(Context.AUDIO_SERVICE) as AudioManager, focusListener),
    devices
) {
    /**
     * The speaker is always added, so a selection always exists; Bluetooth is offered as the SCO
     * kind whenever A2DP is on.
     */
    override fun scan() = buildList {
        if (audioManager.isWiredHeadsetOn) {
            add(AudioDeviceInfo.TYPE_WIRED_HEADSET)
        }
        if (audioManager.isBluetoothA2dpOn) {
            add(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        }
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            add(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
        }
        add(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
    }

    override fun route(device: Int) {
        val bluetooth = device == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        // Speakerphone goes off for any kind but the speaker, and SCO stops for any kind but
        // Bluetooth.
        audioManager.isSpeakerphoneOn = device == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        if (bluetooth) {
            audioManager.startBluetoothSco()
        } else {
            audioManager.stopBluetoothSco()
        }
        audioManager.isBluetoothScoOn = bluetooth
    }
}
