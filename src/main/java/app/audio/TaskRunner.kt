/*
 * Runs one of several unrelated jobs as a Runnable: kind selects the branch, and each branch casts
 * the untyped target, arg and extra fields to the types it needs. Kind 0 lazily builds and starts
 * an audio device switcher, kind 1 stops recording and posts the outcome to a main handler, and
 * kind 2 refreshes a media period queue tracker. Kind 3 releases an audio track and counts down a
 * shared release executor, kinds 4 to 6 forward to static renderer helpers, and every other kind
 * invokes a method on a plugin channel. A kind paired with fields of the wrong types fails with
 * ClassCastException at the first cast.
 */
package app.audio

import analytics.PeriodQueueTracker

import android.content.Context
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.Looper

import collect.FixedList
import collect.FixedListBuilder

import com.cloudwebrtc.webrtc.audio.AudioFocusListener

import core.SwitchLogger

import devices.AudioDeviceHelper
import devices.DeviceSwitcher
import devices.LegacyDeviceSwitcher
import devices.ModernDeviceSwitcher

import java.util.concurrent.CountDownLatch

import org.webrtc.EglRenderer
import org.webrtc.VideoFileRenderer
import org.webrtc.VideoFrame
import org.webrtc.audio.JavaAudioDeviceModule

import player.AnalyticsBridge

import plugin.ChannelPlugin

import results.SafeResult

import scanner.DeviceScanner

import sink.TrackReleaser

import source.PeriodId

import util.ReleaseSignal

/**
 * The fields are fixed at construction, so the same instance can be run again and repeats its
 * branch from the start each time.
 */
class TaskRunner(
    val target: Any?,
    val arg: Any?,
    val extra: Any?,
    val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            // ═══════════════════════════════════════════════════════════════
            // kind 0 — starts the audio device switch, creating it on first use
            // target=switch state, arg=device listener, extra=preferred devices
            // ═══════════════════════════════════════════════════════════════
            0 -> {
                // A switcher is built only when state.deviceSwitch is null, so the listener is
                // attached and start is called once per state, and later runs reuse the stored
                // switcher.
                val state = target as DeviceSwitchState
                val listener = arg as DeviceListener
                val devices = (extra as PreferredDevices).devices
                var switcher: DeviceSwitcher? = state.deviceSwitch
                if (switcher == null) {
                    val context = state.context
                    val focusListener = AudioFocusListener(1)
                    // API 31 and above get the modern switcher, with a device scanner that posts
                    // to the main looper; older releases get the legacy switcher with the same
                    // focus listener and preferred devices.
                    if (Build.VERSION.SDK_INT >= 31) {
                        val logger = SwitchLogger(false)
                        val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        val helper = AudioDeviceHelper(context, logger, manager, focusListener)
                        val handler = Handler(Looper.getMainLooper())
                        val scanner = DeviceScanner(manager, handler, logger)
                        switcher = ModernDeviceSwitcher(context, focusListener, scanner, logger, devices, helper, 0)
                    } else {
                        switcher = LegacyDeviceSwitcher(context, false, focusListener, devices)
                    }
                    // attachListener runs before start, so the listener is in place when the
                    // switcher begins.
                    DeviceSwitchState.attachListener(switcher, listener)
                    switcher.start(DeviceChangeCallback(0))
                    state.deviceSwitch = switcher
                }
                // started limits activate and setPreferred to one run per state: if a second run
                // brings a different device list, that list is not applied, because started is
                // already true.
                if (!state.started) {
                    switcher.activate()
                    switcher.setPreferred(devices)
                    state.started = true
                }
            }

            // ═══════════════════════════════════════════════════════════════
            // kind 1 — JavaAudioDeviceModule.requestStopRecording()
            // target=jadm, arg=state, extra=Result
            // ═══════════════════════════════════════════════════════════════
            1 -> {
                // requestStopRecording runs on the calling thread, and only the outcome moves to
                // mainHandler: SuccessTask on a normal return, FailureTask carrying the caught
                // Throwable otherwise, so result is handed over on the handler's thread either
                // way.
                val jadm = target as JavaAudioDeviceModule
                val state = arg as AudioHost
                val result = extra as SafeResult
                val handler = state.mainHandler
                try {
                    jadm.requestStopRecording()
                    handler.post(SuccessTask(result, 0))
                } catch (th: Throwable) {
                    handler.post(FailureTask(result, th, 0))
                }
            }

            // ═══════════════════════════════════════════════════════════════
            // kind 2 — refreshes the tracked media period queue
            // target=entry, arg=queue builder, extra=reading period
            // ═══════════════════════════════════════════════════════════════
            2 -> {
                // The builder is built once and a copy goes into tracker.queue. Playing and
                // reading periods change only for a non-empty queue, so an empty queue keeps the
                // earlier values, and readingPeriod must be non-null whenever the queue has
                // entries.
                val entry = target as AnalyticsBridge
                val existing = arg as FixedListBuilder
                val readingPeriod = extra as PeriodId?
                val collector = entry.collector
                val queue = existing.build()
                val tracker = collector.queueTracker
                val player = collector.player
                tracker.queue = FixedList.copyOf(queue)
                if (!queue.isEmpty()) {
                    // The head of the queue becomes the playing period.
                    tracker.playingPeriod = queue.get(0) as PeriodId
                    tracker.readingPeriod = readingPeriod!!
                }
                // currentPeriod is derived from the player, the new queue, the playing period and
                // tracker.period only while it is unset; an existing value is kept.
                if (tracker.currentPeriod == null) {
                    tracker.currentPeriod = PeriodQueueTracker.findCurrentPeriod(
                        player,
                        tracker.queue,
                        tracker.playingPeriod,
                        tracker.period
                    )
                }
                // The timelines are refreshed on every run, after the queue fields have been
                // written.
                tracker.updateTimelines(player.currentTimeline())
            }

            // ═══════════════════════════════════════════════════════════════
            // kind 3 — AudioTrack.release() off the playback thread
            // target=audioTrack, arg=handler, extra=release signal
            // ═══════════════════════════════════════════════════════════════
            3 -> {
                val audioTrack = target as AudioTrack
                val handler = arg as Handler
                val signal = extra as ReleaseSignal?
                try {
                    audioTrack.flush()
                    audioTrack.release()
                } finally {
                    val looperThread = handler.looper.thread
                    // The callback is posted only while the handler's looper thread is still
                    // alive; otherwise the signal gets no callback.
                    if (looperThread.isAlive) {
                        handler.post(CallbackTask(10, signal))
                    }
                    // The lock makes the decrement and the zero check one step across release
                    // tasks: with a count of 2 this task leaves 1 and the executor stays, while
                    // going from 1 to 0 shuts it down and clears the field.
                    synchronized(TrackReleaser.releaseLock) {
                        // the last pending release shuts the shared executor down
                        if (--TrackReleaser.pendingReleaseCount == 0) {
                            TrackReleaser.releaseExecutor.shutdown()
                            TrackReleaser.releaseExecutor = null
                        }
                    }
                }
            }

            // ═══════════════════════════════════════════════════════════════
            // kind 4 — EglRenderer task with a frame listener
            // target=renderer, arg=latch, extra=frameListener
            // ═══════════════════════════════════════════════════════════════
            4 -> {
                // The renderer, the latch and the listener are handed to the static helper
                // unchanged; this branch never counts the latch down itself.
                val renderer = target as EglRenderer
                val latch = arg as CountDownLatch
                EglRenderer.removeFrameListener(renderer, latch, extra as EglRenderer.FrameListener)
            }

            // ═══════════════════════════════════════════════════════════════
            // kind 5 — EglRenderer task with a render listener
            // target=renderer, arg=latch, extra=renderListener
            // ═══════════════════════════════════════════════════════════════
            5 -> {
                // Same shape as kind 4, but with a render listener and its matching helper.
                val renderer = target as EglRenderer
                val latch = arg as CountDownLatch
                EglRenderer.removeRenderListener(renderer, latch, extra as EglRenderer.RenderListener)
            }

            // ═══════════════════════════════════════════════════════════════
            // kind 6 — VideoFileRenderer frame task
            // target=renderer, arg=i420Buffer, extra=frame
            // ═══════════════════════════════════════════════════════════════
            6 -> {
                val renderer = target as VideoFileRenderer
                // The I420 buffer from arg and the frame from extra are passed to the helper in
                // that order.
                VideoFileRenderer.writeFrame(
                    renderer,
                    arg as VideoFrame.I420Buffer,
                    extra as VideoFrame
                )
            }

            // ═══════════════════════════════════════════════════════════════
            // other kinds — invokes a method on the plugin's channel, if attached
            // target=plugin, arg=method name, extra=arguments
            // ═══════════════════════════════════════════════════════════════
            else -> {
                // Any kind below 0 or above 6 reaches this branch, so target must be a
                // ChannelPlugin. With no channel attached, nothing is sent, and null is passed as
                // the third argument of invokeMethod.
                val plugin = target as ChannelPlugin
                val method = arg as String?
                val channel = plugin.channel
                if (channel != null) {
                    channel.invokeMethod(method, extra, null)
                }
            }
        }
    }
}
