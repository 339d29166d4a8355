package player

import analytics.PeriodQueueTracker

import common.MediaInfo
import common.TimelinePeriod

// The player as the analytics see it: its timeline, the index of the period it is in, its media.
class PlayerEngine(var timeline: List<TimelinePeriod>, var currentPeriodIndex: Int, var mediaInfo: MediaInfo?) {
    /**
     * Returns the list itself, not a copy.
     */
    fun currentTimeline() = timeline
}

class PlayerEvents(val player: PlayerEngine)

/**
 * Metrics add these up across events.
 */
class DecoderStats(val droppedBuffers: Int, val renderedBuffers: Int)

class AnalyticsBridge(val collector: Collector) {
    /**
     * Pairs the player with the tracker its queue updates go to.
     */
    class Collector(val player: PlayerEngine, val queueTracker: PeriodQueueTracker)
}
