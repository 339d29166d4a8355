package results

import messaging.ChannelResult

// Passes each answer on to the wrapped callback; with no callback the answer is dropped.
class SafeResult(val callback: ChannelResult?) : ChannelResult {
    /**
     * Nothing limits answers to one: every call is passed on.
     */
    override fun success(result: Any?) {
        callback?.success(result)
    }

    override fun error(code: String, message: String?, details: Any?) {
        callback?.error(code, message, details)
    }

    override fun notImplemented() {
        callback?.notImplemented()
    }
}
