/*
 * Implements several unrelated callback interfaces in one class, with kind choosing the behaviour
 * where an interface needs it and target holding that callback's single input, cast on use. Player
 * and metrics events go through apply, subtitle and cue values through accept, caption bytes
 * through emitAt, and sample positions through clampPosition. onMethodCall answers platform
 * channel calls about notifications and battery optimisation, and onKeyEventReply passes a key
 * event result on to a nested callback. Nothing is kept between calls beyond kind and target, so a
 * mismatched kind and target fails at the first cast.
 */
package app.channel

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View

import analytics.EventContext
import analytics.MetricsListener

import captions.SeiConsumer

import collect.ArrayFixedList
import collect.FixedList
import collect.FixedListBuilder

import com.irclient.irc_app.MainActivity

import common.Attributes
import common.KeyEventCallback
import common.MediaInfo
import common.PlaybackError
import common.PlayerListener
import common.TrackBundle
import common.TrackSet

import core.PositionMapper

import encoding.CueEncoding

import extract.CaptionUtil
import extract.SampleSeekMap
import extract.SeiSink

import java.io.IOException

import messaging.CallHandler
import messaging.ChannelCall
import messaging.ChannelResult
import messaging.MessageReply

import org.json.JSONException
import org.json.JSONObject

import player.DecoderStats
import player.PlayerEvents

import results.SafeResult

import source.LoadData
import source.LoadInfo

import subtitle.EncodedSample
import subtitle.SubtitleReader
import subtitle.TimedCues

import text.CueSet

import tracks.SelectionParams
import tracks.TrackEntry
import tracks.TrackEntryFactory

import util.ListenerEvent
import util.ParsableBytes
import util.Utils
import util.ValueConsumer

// Shared callback; [kind] selects which of the implemented callbacks is active.
class ChannelHandler(val kind: Int, val target: Any?) : ViewMatcher, ValueConsumer, CallHandler, ListenerEvent, PositionMapper, TrackEntryFactory, MessageReply, SeiSink {

    /**
     * The event time is not stored; only kind and target are kept.
     */
    constructor(eventTime: EventContext?, target: Any?, kind: Int) : this(kind, target)

    /**
     * Every instance built this way gets kind 15, which falls into the else branch of apply and
     * does nothing there.
     */
    constructor(eventTime: EventContext?, target: Any?, timeUs: Long) : this(15, target)

    /**
     * Only loadData is kept, as target, with kind 14, which apply uses to copy its data type into
     * the metrics listener.
     */
    constructor(
        eventTime: EventContext?,
        loadInfo: LoadInfo?,
        loadData: LoadData?,
        error: IOException?,
        wasCanceled: Boolean
    ) : this(14, loadData)

    /**
     * Kinds 5, 6, 7, 9 and 10 pass target straight to a PlayerListener callback. Kinds 12 to 14
     * update a MetricsListener, and every other kind is ignored.
     */
    override fun apply(listener: Any?) {
        when (kind) {
            5 -> {
                (listener as PlayerListener).onMediaInfoChanged(target as MediaInfo?)
            }
            6 -> {
                (listener as PlayerListener).onAttributesChanged(target as Attributes?)
            }
            7 -> {
                (listener as PlayerListener).onCues(target as CueSet?)
            }
            // Media info is read from the player when the event is applied, not when it is
            // created.
            8 -> {
                (listener as PlayerListener).onMediaInfoChanged((target as PlayerEvents).player.mediaInfo)
            }
            9 -> {
                (listener as PlayerListener).onTracksChanged(target as TrackSet?)
            }
            10 -> {
                (listener as PlayerListener).onCueList(target as List<*>?)
            }
            12 -> {
                (listener as MetricsListener).pendingError = target as PlaybackError?
            }
            13 -> {
                // Counters accumulate across events: 3 dropped and 60 rendered buffers added to
                // totals of 10 and 500 give 13 and 560.
                val stats = target as DecoderStats
                val metrics = listener as MetricsListener
                metrics.droppedFrames += stats.droppedBuffers
                metrics.playedFrames += stats.renderedBuffers
            }
            14 -> {
                val loadData = target as LoadData
                val metrics = listener as MetricsListener
                metrics.dataType = loadData.dataType
            }
            else -> {
                // remaining events need no bookkeeping
            }
        }
    }

    override fun accept(value: Any?) {
        when (kind) {
            1 -> {
                // Every cue sample goes into reader.samples. It is also written right away only
                // when seekTimeUs is the constant shown or the cue ends at or after it: with a
                // seek at 5000000, a cue ending at 4000000 is kept but not written, while one
                // ending at 6000000 is both kept and written.
                val reader = target as SubtitleReader
                val timed = value as TimedCues
                val sample = EncodedSample(timed.startTimeUs, CueEncoding.encode(timed.cues, timed.durationUs))
                reader.samples.add(sample)
                val seekTimeUs = reader.seekTimeUs
                if (seekTimeUs == -9223372036854775807L || timed.endTimeUs >= seekTimeUs) {
                    reader.writeSample(sample)
                }
            }
            else -> {
                (target as FixedListBuilder).add(value as TimedCues)
            }
        }
    }

    /**
     * Returns true on the first class in the target array that accepts the view. An empty array or
     * a null view gives false, since Class.isInstance is false for null.
     */
    override fun isViewOfType(view: View?): Boolean {
        val classes = target as Array<Class<*>>
        for (type in classes) {
            if (type.isInstance(view)) {
                return true
            }
        }
        return false
    }

    /**
     * Builds one TrackEntry per track index from 0 to group.size - 1, so ids must hold at least
     * group.size entries.
     */
    override fun buildSources(rendererIndex: Int, group: TrackBundle, ids: IntArray): ArrayFixedList {
        val params = target as SelectionParams
        val builder = FixedList.builder()
        for (index in 0 until group.size) {
            builder.add(TrackEntry(rendererIndex, group, index, params, ids[index]))
        }
        return builder.build()
    }

    /**
     * Kind 17 uses the general consume path and every other kind uses the CC-data path; both write
     * into the SeiConsumer's outputs.
     */
    override fun emitAt(timeUs: Long, data: ParsableBytes) {
        when (kind) {
            17 -> {
                CaptionUtil.consume(timeUs, data, (target as SeiConsumer).outputs)
            }
            else -> {
                CaptionUtil.consumeCcData(timeUs, data, (target as SeiConsumer).outputs)
            }
        }
    }

    /**
     * The time is scaled to a sample index and handed to Utils.clamp with bounds 0 and sampleCount
     * - 1: 2500000 µs at 44100 Hz gives 110250 before the bounds apply.
     */
    override fun clampPosition(timeUs: Long): Long {
        val seekMap = target as SampleSeekMap
        return Utils.clamp(timeUs * seekMap.sampleRate / 1000000L, 0L, seekMap.sampleCount - 1L)
    }

    override fun onMethodCall(call: ChannelCall, rawResult: ChannelResult) {
        val activity = target as MainActivity
        val result = rawResult as SafeResult

        when (call.method) {
            "requestPostNotifications" -> {
                // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier releases
                // answer true at once.
                if (Build.VERSION.SDK_INT >= 33) {
                    if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        result.success(true)
                    } else if (activity.pendingPermissionResult != null) {
                        // Ya hay una solicitud pendiente
                        result.success(false)
                    } else {
                        // When the request is made, result is not answered here; it is stored on
                        // the activity and answered by code outside this method, and while it
                        // stays set, new calls get false.
                        activity.pendingPermissionResult = result
                        activity.requestPermissions(
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            activity.permissionRequestCode
                        )
                    }
                } else {
                    result.success(true)
                }
            }
            "requestIgnoreBatteryOptimizations" -> {
                val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager

                // The settings intent is launched only when the app is not already exempt. The
                // package URI names this app for that action, and the general settings screen is
                // the fallback when the first launch throws.
                if (!powerManager.isIgnoringBatteryOptimizations(activity.packageName)) {
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    intent.data = Uri.parse("package:" + activity.packageName)
                    try {
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        // Si falla, intentar abrir configuración de batería
                        try {
                            val settingsIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                            activity.startActivity(settingsIntent)
                        } catch (e2: Exception) {
                            // Ignorar si no se puede abrir
                        }
                    }
                }
                // true is reported whether or not a screen opened or the user agreed, so callers
                // must query isIgnoringBatteryOptimizations to learn the real state.
                result.success(true)
            }
            "createNotificationChannel" -> {
                // The channel uses low importance and no badge. Creating a channel whose id
                // already exists does not add a second one.
                val channel = NotificationChannel(
                    activity.channelId,
                    "Conexión GlobalChat",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "Mantiene activa la conexión IRC"
                    setShowBadge(false)
                }
                val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
                result.success(true)
            }
            "isIgnoringBatteryOptimizations" -> {
                val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                val isIgnoring = powerManager.isIgnoringBatteryOptimizations(activity.packageName)
                result.success(isIgnoring)
            }
            else -> result.notImplemented()
        }
    }

    override fun onKeyEventReply(reply: Any?) {
        // target is another ChannelHandler whose own target is the KeyEventCallback. handled stays
        // false for a null reply or when getBoolean throws because the key is missing or is not a
        // boolean.
        val outer = target as ChannelHandler
        var handled = false
        if (reply != null) {
            try {
                handled = (reply as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        (outer.target as KeyEventCallback).onFrameworkResponse(handled)
    }
}
