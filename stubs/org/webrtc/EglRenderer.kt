// Stand-in for WebRTC's EGL renderer (a renderer is not rebuilt): only its listeners and the tasks
// that remove one and count the caller's latch down.
package org.webrtc

import java.util.concurrent.CountDownLatch

class EglRenderer {
    val frameListeners = ArrayList<FrameListener>()
    val renderListeners = ArrayList<RenderListener>()

    interface FrameListener

    interface RenderListener

    companion object {
        @JvmStatic
        fun removeFrameListener(renderer: EglRenderer, latch: CountDownLatch, listener: FrameListener) {
            renderer.frameListeners.remove(listener)
            latch.countDown()
        }

        @JvmStatic
        fun removeRenderListener(renderer: EglRenderer, latch: CountDownLatch, listener: RenderListener) {
            renderer.renderListeners.remove(listener)
            latch.countDown()
        }
    }
}
