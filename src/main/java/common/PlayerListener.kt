package common

class MediaInfo

class Attributes

class TrackSet

class PlaybackError

// A group of tracks offered together.
class TrackBundle(val size: Int)

// A period of a timeline, named by its uid; the tracker's copy is refilled with the player's
// current period on each lookup.
class TimelinePeriod(var uid: Any? = null)

/**
 * handled is false when the reply is null or has no handled key.
 */
interface KeyEventCallback {
    fun onFrameworkResponse(handled: Boolean)
}

/**
 * Each change goes to its own method. A player's events arrive as its media info.
 */
interface PlayerListener {
    fun onMediaInfoChanged(mediaInfo: MediaInfo?)

    fun onAttributesChanged(attributes: Attributes?)

    fun onCues(cues: text.CueSet?)

    fun onTracksChanged(tracks: TrackSet?)

    fun onCueList(cues: List<Any?>?)
}
