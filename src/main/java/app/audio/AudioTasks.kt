/*
 * Runnables that hand one outcome on: a success with no value, an error whose code is the
 * exception's class name, or a count-down of an optional release signal.
 */
package app.audio

import android.os.Handler

import results.SafeResult

import util.ReleaseSignal

class AudioHost(val mainHandler: Handler)

class SuccessTask(val result: SafeResult, val kind: Int) : Runnable {
    override fun run() {
        result.success(null)
    }
}

class FailureTask(val result: SafeResult, val error: Throwable, val kind: Int) : Runnable {
    override fun run() {
        result.error(error.javaClass.name, error.message, null)
    }
}

class CallbackTask(val kind: Int, val signal: ReleaseSignal?) : Runnable {
    override fun run() {
        signal?.countDown()
    }
}
