// Stand-in for WebRTC's video file renderer (a renderer is not rebuilt): writes each I420 frame to
// its output as a frame header line and the Y, U and V planes.
package org.webrtc

import java.io.OutputStream
import java.nio.ByteBuffer

class VideoFileRenderer(val output: OutputStream) {
    var frameCount = 0

    companion object {
        @JvmStatic
        fun writeFrame(renderer: VideoFileRenderer, buffer: VideoFrame.I420Buffer, frame: VideoFrame) {
            val out = renderer.output
            val chromaWidth = (buffer.width + 1) / 2
            val chromaHeight = (buffer.height + 1) / 2
            out.write("FRAME\n".toByteArray())
            writePlane(out, buffer.dataY, buffer.strideY, buffer.width, buffer.height)
            writePlane(out, buffer.dataU, buffer.strideU, chromaWidth, chromaHeight)
            writePlane(out, buffer.dataV, buffer.strideV, chromaWidth, chromaHeight)
            buffer.release()
            frame.release()
            renderer.frameCount++
        }

        private fun writePlane(out: OutputStream, data: ByteBuffer, stride: Int, width: Int, height: Int) {
            for (row in 0 until height) {
                for (column in 0 until width) {
                    out.write(data.get(row * stride + column).toInt())
                }
            }
        }
    }
}
