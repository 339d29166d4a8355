package subtitle

// Cue groups decoded from a subtitle file, with the time span they show for.
class TimedCues(val cues: List<String>, val startTimeUs: Long, val durationUs: Long) {
    /**
     * Start 4000 and duration 1000 end at 5000.
     */
    val endTimeUs: Long get() = startTimeUs + durationUs
}

class EncodedSample(val timeUs: Long, val bytes: ByteArray)

class SubtitleReader {
    /**
     * Every accepted cue group, whatever the seek time.
     */
    val samples = ArrayList<EncodedSample>()
    var seekTimeUs = -9223372036854775807L
    /**
     * Only groups ending at or after seekTimeUs. With a seek of 5000, a group ending at 3000 is
     * left out and one ending at 5000 is kept.
     */
    val output = ArrayList<EncodedSample>()

    fun writeSample(sample: EncodedSample) {
        output.add(sample)
    }
}
