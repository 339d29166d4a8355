package messaging

import results.SafeResult

class ChannelCall(val method: String?, val arguments: Any?)

interface ChannelResult {
    fun success(result: Any?)
    fun error(code: String, message: String?, details: Any?)
    fun notImplemented()
}

interface CallHandler {
    fun onMethodCall(call: ChannelCall, rawResult: ChannelResult)
}

interface MessageReply {
    fun onKeyEventReply(reply: Any?)
}

// A named channel to the app's UI side: each call goes to the handler set on it, and its answer
// to the caller's callback, if any.
class MethodChannel(val name: String) {
    var handler: CallHandler? = null

    /**
     * The answer is wrapped in a SafeResult, so a null callback just drops it. With no handler
     * set, the call is dropped and the callback never hears back.
     */
    fun invokeMethod(method: String?, arguments: Any?, callback: ChannelResult?) {
        handler?.onMethodCall(ChannelCall(method, arguments), SafeResult(callback))
    }
}
