package analytics

import collect.FixedList

import common.PlaybackError
import common.TimelinePeriod

import player.PlayerEngine

import source.PeriodId

class EventContext

class MetricsListener {
    var pendingError: PlaybackError? = null
    var droppedFrames = 0
    var playedFrames = 0
    var dataType = 0
}

// Tracks the player's queue of media periods and the timeline each tracked period belongs to.
class PeriodQueueTracker {
    var queue: FixedList = FixedList.builder().build()
    var playingPeriod: PeriodId? = null
    var readingPeriod: PeriodId? = null
    var currentPeriod: PeriodId? = null
    val period = TimelinePeriod()
    var timelines: Map<PeriodId, List<TimelinePeriod>> = emptyMap()

    // Keeps the timeline for each tracked period it holds; the others lose theirs.
    fun updateTimelines(timeline: List<TimelinePeriod>) {
        // The queue plus the three single periods. Nulls and non-PeriodId entries are dropped
        // below, and a period held twice keeps one key.
        val tracked = queue + listOf(playingPeriod, readingPeriod, currentPeriod)
        // Every kept period maps to the whole given timeline, not just its own entry of it. A
        // period whose uid is not in the timeline gets no key.
        timelines = tracked.filterIsInstance<PeriodId>()
            .filter { id -> timeline.any { it.uid == id.periodUid } }
            .associateWith { timeline }
    }

    companion object {
        // The queued entry for the period the player is in (filled into [period]); with an empty
        // queue, the playing period when it is that one.
        fun findCurrentPeriod(player: PlayerEngine, queue: FixedList?, playingPeriod: PeriodId?, period: TimelinePeriod?): PeriodId? {
            // No timeline entry at the player's index, whether the timeline is empty or the index
            // is out of range, gives null and leaves [period] as it was.
            val uid = player.currentTimeline().getOrNull(player.currentPeriodIndex)?.uid ?: return null
            period?.uid = uid
            val entries = queue.orEmpty().filterIsInstance<PeriodId>()
            // A non-empty queue that lacks the uid gives null, even when the playing period
            // matches it.
            return entries.firstOrNull { it.periodUid == uid } ?: playingPeriod.takeIf { entries.isEmpty() && it?.periodUid == uid }
        }
    }
}
