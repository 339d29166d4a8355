package util

import java.util.concurrent.CountDownLatch

interface ListenerEvent {
    /**
     * Takes Any?, so the same event type is applied to both PlayerListener and MetricsListener.
     */
    fun apply(listener: Any?)
}

interface ValueConsumer {
    fun accept(value: Any?)
}

// Counted down once an AudioTrack release is done; the playback thread may await it.
class ReleaseSignal : CountDownLatch(1)
