/*
 * Holds a sample rate and count; SeiSink takes SEI data at a time.
 */
package extract

import util.ParsableBytes

class SampleSeekMap(val sampleRate: Int, val sampleCount: Long)

interface SeiSink {
    fun emitAt(timeUs: Long, data: ParsableBytes)
}
