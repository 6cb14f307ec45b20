// Stand-in for the Flutter engine (a host program, not served as a library): the channel API the
// plug-in calls. Messages are handed over as objects, without a codec.
package io.flutter.plugin.common

/** Holds the handlers that channels register under their names. */
interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: Any?)
}

/**
 * Flutter's MethodCall also offers argument(key), hasArgument and typed arguments(); this one
 * holds only method and arguments.
 */
class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun setStreamHandler(handler: StreamHandler?) = messenger.setMessageHandler(name, handler)

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }
}
