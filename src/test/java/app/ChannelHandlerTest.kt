/*
 * Robolectric tests of ChannelHandler built from different argument sets. They cover the
 * activity's method channel, key event replies, view matching, track entries, seek clamping,
 * player and metrics events, and subtitle and caption samples. Each test drives one case with
 * small hand-made inputs and checks what reaches a recording listener, list or stream.
 */
package app

import analytics.*
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.*
import app.channel.ChannelHandler
import captions.SeiConsumer
import collect.FixedList
import com.irclient.irc_app.MainActivity
import common.*
import extract.SampleSeekMap
import java.io.*
import messaging.ChannelResult
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import player.*
import source.*
import subtitle.*
import text.CueSet
import tracks.*
import util.ParsableBytes

// Keeps every answer a channel call gets.
class Answers : ChannelResult {
    /**
     * Records successes as given, errors as "code: message" and notImplemented as a marker string,
     * in call order.
     */
    val list = ArrayList<Any?>()
    override fun success(result: Any?) { list.add(result) }
    override fun error(code: String, message: String?, details: Any?) { list.add("$code: $message") }
    override fun notImplemented() { list.add("notImplemented") }
}

/**
 * Keeps the low eight bits of each int, so values such as 0xFF fit a byte.
 */
fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

@RunWith(RobolectricTestRunner::class)
class ChannelHandlerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun methodChannelAnswersEachMethod() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val answers = Answers()
        // Every call shares one Answers, so the final list checks all answers in order.
        val call = { method: String -> activity.channel.invokeMethod(method, null, answers) }
        call("requestPostNotifications")
        assertEquals(activity.permissionRequestCode, shadowOf(activity).lastRequestedPermission.requestCode)
        // The two requests made before the first result add false and true. With no grant entries,
        // the third request gets false, and once the permission is granted, the fourth gets true
        // at once.
        call("requestPostNotifications")
        activity.onRequestPermissionsResult(activity.permissionRequestCode, arrayOf(POST_NOTIFICATIONS), intArrayOf(PERMISSION_GRANTED))
        call("requestPostNotifications")
        activity.onRequestPermissionsResult(activity.permissionRequestCode, arrayOf(), intArrayOf())
        shadowOf(context).grantPermissions(POST_NOTIFICATIONS)
        call("requestPostNotifications")
        call("requestIgnoreBatteryOptimizations")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.action)
        assertEquals("package:com.irclient.irc_app", opened.dataString)
        call("isIgnoringBatteryOptimizations")
        shadowOf(context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
        call("isIgnoringBatteryOptimizations")
        call("createNotificationChannel")
        call("connect")
        assertEquals(listOf(false, true, false, true, true, false, true, true, "notImplemented"), answers.list)
        // The channel must exist under channelId with the expected name and low importance.
        val channel = context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(activity.channelId)
        assertEquals("Conexión GlobalChat", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
    }

    @Test
    fun keyEventReplyTellsWhetherHandled() {
        val heard = ArrayList<Boolean>()
        // Expects true for a reply with handled true, and false for a null reply or one without
        // the key.
        val reply = ChannelHandler(0, ChannelHandler(1, object : KeyEventCallback {
            override fun onFrameworkResponse(handled: Boolean) { heard.add(handled) }
        }))
        reply.onKeyEventReply(JSONObject("{\"handled\":true}"))
        reply.onKeyEventReply(null)
        reply.onKeyEventReply(JSONObject("{}"))
        assertEquals(listOf(true, false, false), heard)
    }

    @Test
    fun viewMatchesAnyListedClass() {
        // Button extends TextView, so it matches; a plain View, a null view or an empty class list
        // gives false.
        val matcher = ChannelHandler(0, arrayOf<Class<*>>(ImageView::class.java, TextView::class.java))
        assertTrue(matcher.isViewOfType(Button(context)))
        assertFalse(matcher.isViewOfType(View(context)))
        assertFalse(matcher.isViewOfType(null))
        assertFalse(ChannelHandler(0, arrayOf<Class<*>>()).isViewOfType(Button(context)))
    }

    @Test
    fun trackEntriesTakeTheirIndexAndId() {
        // A group of 3 tracks with 4 ids yields only 3 entries, indexed 0 to 2, with the first
        // three ids.
        val entries = ChannelHandler(0, SelectionParams()).buildSources(2, TrackBundle(3), intArrayOf(7, 8, 9, 10))
        assertEquals(listOf(0, 1, 2), entries.map { (it as TrackEntry).index })
        assertEquals(listOf(7, 8, 9), entries.map { (it as TrackEntry).id })
    }

    @Test
    fun positionClampsToSampleRange() {
        // At 48000 Hz, 500000 us maps to sample 24000, and 1500000 us (72000) clamps to the last
        // sample, 49999. A negative time clamps to 0.
        val seekMap = ChannelHandler(0, SampleSeekMap(48000, 50000L))
        assertEquals(24000L, seekMap.clampPosition(500000L))
        assertEquals(49999L, seekMap.clampPosition(1500000L))
        assertEquals(0L, seekMap.clampPosition(-1L))
    }

    @Test
    fun listenerEventsReachTheirCall() {
        val heard = ArrayList<Any?>()
        val listener = object : PlayerListener {
            override fun onMediaInfoChanged(mediaInfo: MediaInfo?) { heard.add(mediaInfo) }
            override fun onAttributesChanged(attributes: Attributes?) { heard.add(attributes) }
            override fun onCues(cues: CueSet?) { heard.add(cues) }
            override fun onTracksChanged(tracks: TrackSet?) { heard.add(tracks) }
            override fun onCueList(cues: List<Any?>?) { heard.add(cues) }
        }
        val events = listOf(MediaInfo(), Attributes(), CueSet(), PlayerEvents(PlayerEngine(emptyList(), 0, MediaInfo())), TrackSet(), emptyList<Nothing>())
        // Kinds 5 to 10 each deliver their event to one listener call, in order; for PlayerEvents,
        // its player's media info is delivered.
        events.forEachIndexed { index, target -> ChannelHandler(null, target, 5 + index).apply(listener) }
        assertEquals(events.map { if (it is PlayerEvents) it.player.mediaInfo else it }, heard)
    }

    @Test
    fun metricsAddUpFramesAndKeepLoadType() {
        val metrics = MetricsListener()
        val error = PlaybackError()
        // The error is kept as is, and decoder stats add up: dropped 1+2=3 and rendered 10+20=30.
        // The load error then records its data type, 3.
        ChannelHandler(12, error).apply(metrics)
        ChannelHandler(13, DecoderStats(1, 10)).apply(metrics)
        ChannelHandler(13, DecoderStats(2, 20)).apply(metrics)
        ChannelHandler(EventContext(), LoadInfo(), LoadData(3), IOException(), false).apply(metrics)
        assertSame(error, metrics.pendingError)
        assertEquals(listOf(3, 30, 3), listOf(metrics.droppedFrames, metrics.playedFrames, metrics.dataType))
        // This event, carrying data type 5, must leave the type at 3.
        ChannelHandler(EventContext(), LoadData(5), 14L).apply(metrics)
        assertEquals(3, metrics.dataType)
    }

    @Test
    fun subtitleSamplesAreKeptAndWrittenFromSeek() {
        val reader = SubtitleReader()
        val cues = listOf(TimedCues(listOf("a"), 0L, 1000L), TimedCues(listOf("b"), 2000L, 1000L), TimedCues(listOf("c", "d"), 4000L, 1000L))
        // The default seek time is far negative, so the first group is written.
        ChannelHandler(1, reader).accept(cues[0])
        // From a seek at 5000, the group ending at 3000 is kept but not written, and the one
        // ending at 5000 is written.
        reader.seekTimeUs = 5000L
        cues.drop(1).forEach { ChannelHandler(1, reader).accept(it) }
        assertEquals(listOf(0L, 2000L, 4000L), reader.samples.map { it.timeUs })
        assertEquals(listOf(reader.samples[0], reader.samples[2]), reader.output)
        // The written bytes follow CueEncoding: duration 1000, count 2, then each text.
        DataInputStream(ByteArrayInputStream(reader.output[1].bytes)).run {
            assertEquals(listOf(1000L, 2L, "c", "d"), listOf(readLong(), readInt().toLong(), readUTF(), readUTF()))
        }
        val builder = FixedList.builder()
        // Kind 0 adds the cue group itself to a list builder.
        ChannelHandler(0, builder).accept(cues[1])
        assertEquals(listOf(cues[1]), builder.build())
    }

    @Test
    fun captionsReachEveryOutput() {
        val outputs = listOf(ArrayList<EncodedSample>(), ArrayList<EncodedSample>())
        // Type 255+1=256 with size 2 is skipped, an ATSC GA94 caption yields FC 94 20, and a
        // DirecTV one yields FD 80 80 after its extra byte is skipped. The ATSC message with
        // another user id is ignored, and the single trailing byte ends the walk.
        val sei = bytes(
            0xFF, 0x01, 2, 0xAA, 0xBB,
            4, 13, 0xB5, 0x00, 0x31, 'G'.code, 'A'.code, '9'.code, '4'.code, 3, 0xC1, 0xFF, 0xFC, 0x94, 0x20,
            4, 10, 0xB5, 0x00, 0x2F, 9, 3, 0xC1, 0xFF, 0xFD, 0x80, 0x80,
            4, 13, 0xB5, 0x00, 0x31, 'D'.code, 'T'.code, 'G'.code, '1'.code, 3, 0xC1, 0xFF, 0xFC, 0x94, 0x20,
            0x80
        )
        ChannelHandler(17, SeiConsumer(outputs)).emitAt(100L, ParsableBytes(sei))
        // Bare cc_data: 0xC2 sets the process flag with count 2, so six bytes are written, while
        // 0x02 lacks the flag, so nothing is.
        ChannelHandler(0, SeiConsumer(outputs)).emitAt(200L, ParsableBytes(bytes(0xC2, 0xFF, 1, 2, 3, 4, 5, 6)))
        ChannelHandler(0, SeiConsumer(outputs)).emitAt(300L, ParsableBytes(bytes(0x02, 0xFF, 1, 2, 3, 4, 5, 6)))
        for (output in outputs) {
            // Every output gets the same samples in the same order.
            assertEquals(listOf(100L, 100L, 200L), output.map { it.timeUs })
            assertArrayEquals(bytes(0xFC, 0x94, 0x20), output[0].bytes)
            assertArrayEquals(bytes(0xFD, 0x80, 0x80), output[1].bytes)
            assertArrayEquals(bytes(1, 2, 3, 4, 5, 6), output[2].bytes)
        }
    }
}
