/*
 * Robolectric tests of TaskRunner built from different argument sets: audio device switching on
 * modern and legacy levels, stopping recording, AudioTrack release, period queue refresh, listener
 * removal, I420 frame writing and plugin calls. Answers posted to the main handler show up only
 * after its looper idles.
 */
package app

import analytics.PeriodQueueTracker
import android.media.*
import android.media.AudioDeviceInfo.*
import android.os.*
import app.audio.*
import collect.FixedList
import common.TimelinePeriod
import devices.LegacyDeviceSwitcher
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.*
import messaging.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers
import org.webrtc.*
import org.webrtc.audio.JavaAudioDeviceModule
import player.*
import plugin.ChannelPlugin
import results.SafeResult
import sink.TrackReleaser
import source.PeriodId
import util.ReleaseSignal

@RunWith(RobolectricTestRunner::class)
class TaskRunnerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val audioManager = context.getSystemService(AudioManager::class.java)!!
    private val mainHandler = Handler(Looper.getMainLooper())
    private val heard = ArrayList<Any?>()
    private val listener = object : DeviceListener {
        // Records each change as an (available, selected) pair.
        override fun onDevicesChanged(available: List<Int>, selected: Int?) { heard.add(available to selected) }
    }

    @Test
    fun deviceSwitchPicksThePreferredDeviceOnce() {
        val devices = listOf(TYPE_BUILTIN_EARPIECE, TYPE_BUILTIN_SPEAKER).map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() }
        shadowOf(audioManager).setAvailableCommunicationDevices(devices)
        val state = DeviceSwitchState(context)
        // The headset is preferred but not offered, so the next preference, the speaker, is chosen
        // and routed.
        TaskRunner(state, listener, PreferredDevices(listOf(TYPE_WIRED_HEADSET, TYPE_BUILTIN_SPEAKER)), 0).run()
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
        assertNotNull(shadowOf(audioManager).lastAudioFocusRequest)
        assertEquals(TYPE_BUILTIN_SPEAKER, audioManager.communicationDevice!!.type)
        assertEquals(listOf(TYPE_BUILTIN_EARPIECE, TYPE_BUILTIN_SPEAKER) to TYPE_BUILTIN_SPEAKER, heard.last())
        assertTrue(state.started)
        val switcher = state.deviceSwitch
        val count = heard.size
        // A later run on the same state keeps the switcher and ignores the new preference: no
        // change is reported and the speaker stays.
        TaskRunner(state, listener, PreferredDevices(listOf(TYPE_BUILTIN_EARPIECE)), 0).run()
        assertSame(switcher, state.deviceSwitch)
        assertEquals(count, heard.size)
        assertEquals(TYPE_BUILTIN_SPEAKER, audioManager.communicationDevice!!.type)
        val headset = AudioDeviceInfoBuilder.newBuilder().setType(TYPE_WIRED_HEADSET).build()
        // Adding a headset fires the scanner callback on the main looper; reselection picks the
        // headset and, with the switcher active, routes it.
        shadowOf(audioManager).addAvailableCommunicationDevice(headset, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TYPE_WIRED_HEADSET, audioManager.communicationDevice!!.type)
    }

    @Test
    fun legacySwitchRoutesToTheSpeaker() {
        val sdk = Build.VERSION.SDK_INT
        // Level 30 makes the legacy switcher be built; the finally block restores the real level
        // for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            val state = DeviceSwitchState(context)
            TaskRunner(state, listener, PreferredDevices(listOf(TYPE_WIRED_HEADSET, TYPE_BUILTIN_SPEAKER)), 0).run()
            assertTrue(state.deviceSwitch is LegacyDeviceSwitcher)
            // Speakerphone on shows the headset was not offered and the speaker was chosen and
            // routed.
            assertTrue(audioManager.isSpeakerphoneOn)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun stopRecordingAnswersOnTheMainHandler() {
        val answers = Answers()
        // A recording module answers null and a stopped one an IllegalStateException coded by its
        // class name; nothing arrives until the looper idles.
        TaskRunner(JavaAudioDeviceModule(true), AudioHost(mainHandler), SafeResult(answers), 1).run()
        TaskRunner(JavaAudioDeviceModule(false), AudioHost(mainHandler), SafeResult(answers), 1).run()
        assertTrue(answers.list.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(null, "java.lang.IllegalStateException: not recording"), answers.list)
    }

    @Test
    fun trackReleaseShutsTheLastExecutorDown() {
        val tracks = List(3) { AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 1024, AudioTrack.MODE_STREAM) }
        val signal = ReleaseSignal()
        // Held lock: both releases are pending before either ends.
        val first = synchronized(TrackReleaser.releaseLock) {
            tracks.take(2).forEach { TrackReleaser.release(it, mainHandler, signal) }
            TrackReleaser.releaseExecutor
        }
        // The executor shuts down after its last pending release and is cleared, with the count
        // back at 0.
        assertTrue(first.awaitTermination(5, TimeUnit.SECONDS))
        assertNull(TrackReleaser.releaseExecutor)
        assertEquals(0, TrackReleaser.pendingReleaseCount)
        // The signal reaches 0 only after the main looper idles.
        assertEquals(1L, signal.count)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0L, signal.count)
        val second = synchronized(TrackReleaser.releaseLock) {
            TrackReleaser.release(tracks[2], mainHandler, null)
            TrackReleaser.releaseExecutor
        }
        // A release after shutdown starts a new executor, and a null signal is accepted.
        assertNotSame(first, second)
        assertTrue(second.awaitTermination(5, TimeUnit.SECONDS))
        tracks.forEach { assertEquals(AudioTrack.STATE_UNINITIALIZED, it.state) }
    }

    @Test
    fun periodQueueRefreshTracksPeriods() {
        // The player is in period index 1, whose uid is b.
        val player = PlayerEngine(listOf(TimelinePeriod("a"), TimelinePeriod("b")), 1, null)
        val tracker = PeriodQueueTracker()
        val bridge = AnalyticsBridge(AnalyticsBridge.Collector(player, tracker))
        val (a, b, c) = listOf("a", "b", "c").map { PeriodId(it) }
        // With queue [a, b, c] and b given, a is playing and b is both reading and current; c is
        // absent from the timeline, so it gets no timeline.
        TaskRunner(bridge, FixedList.builder().add(a).add(b).add(c), b, 2).run()
        assertEquals(listOf(a, b, b), listOf(tracker.playingPeriod, tracker.readingPeriod, tracker.currentPeriod))
        assertEquals(setOf(a, b), tracker.timelines.keys)
        player.currentPeriodIndex = 0
        // The player is now in a, which no entry of queue [b] matches, yet currentPeriod is
        // expected to stay b.
        TaskRunner(bridge, FixedList.builder().add(b), b, 2).run()
        assertSame(b, tracker.currentPeriod)
        val idle = PeriodQueueTracker().apply { playingPeriod = a }
        // With an empty queue, the playing period a matches the player's period and becomes
        // current.
        TaskRunner(AnalyticsBridge(AnalyticsBridge.Collector(player, idle)), FixedList.builder(), null, 2).run()
        assertSame(a, idle.currentPeriod)
    }

    @Test
    fun eglTasksRemoveTheirListenerAndCountDown() {
        val renderer = EglRenderer()
        val frame = object : EglRenderer.FrameListener {}
        val other = object : EglRenderer.FrameListener {}
        val render = object : EglRenderer.RenderListener {}
        renderer.frameListeners += listOf(frame, other)
        renderer.renderListeners += render
        val latch = CountDownLatch(2)
        // Kinds 4 and 5 each remove their own listener and count the shared latch down once.
        TaskRunner(renderer, latch, frame, 4).run()
        TaskRunner(renderer, latch, render, 5).run()
        assertEquals(0L, latch.count)
        assertEquals(listOf(other), renderer.frameListeners)
        assertTrue(renderer.renderListeners.isEmpty())
    }

    @Test
    fun fileRendererWritesAnI420Frame() {
        val out = ByteArrayOutputStream()
        val renderer = VideoFileRenderer(out)
        // A 2x2 luma plane with stride 3 drops each row's padding byte, giving Y 1 2 3 4, then U 5
        // and V 6.
        val buffer = VideoFrame.I420Buffer(2, 2, ByteBuffer.wrap(bytes(1, 2, 0, 3, 4, 0)), 3, ByteBuffer.wrap(bytes(5)), 1, ByteBuffer.wrap(bytes(6)), 1)
        val frame = VideoFrame(buffer)
        TaskRunner(renderer, buffer, frame, 6).run()
        assertArrayEquals("FRAME\n".toByteArray() + bytes(1, 2, 3, 4, 5, 6), out.toByteArray())
        assertEquals(1, renderer.frameCount)
        assertTrue(frame.released && buffer.released)
    }

    @Test
    fun pluginCallReachesItsChannel() {
        val plugin = ChannelPlugin()
        // With no channel attached, the message is dropped without error.
        TaskRunner(plugin, "onMessage", "dropped", 7).run()
        val calls = ArrayList<ChannelCall>()
        plugin.channel = MethodChannel("plugin").apply {
            handler = object : CallHandler {
                override fun onMethodCall(call: ChannelCall, rawResult: ChannelResult) { calls.add(call) }
            }
        }
        // Once a channel is attached, the method and arguments reach its handler unchanged.
        TaskRunner(plugin, "onMessage", mapOf("text" to "hola"), 7).run()
        assertEquals(listOf("onMessage" to mapOf("text" to "hola")), calls.map { it.method to it.arguments })
    }
}
