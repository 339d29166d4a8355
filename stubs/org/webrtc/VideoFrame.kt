// Stand-in for WebRTC's video frame and its I420 buffer: planes in byte buffers, and a release flag.
package org.webrtc

import java.nio.ByteBuffer

class VideoFrame(val buffer: I420Buffer) {
    var released = false

    /**
     * Only sets a flag; WebRTC frames are reference counted.
     */
    fun release() {
        released = true
    }

    class I420Buffer(
        val width: Int,
        val height: Int,
        val dataY: ByteBuffer,
        val strideY: Int,
        val dataU: ByteBuffer,
        val strideU: Int,
        val dataV: ByteBuffer,
        val strideV: Int
    ) {
        var released = false

        fun release() {
            released = true
        }
    }
}
