// Stand-in for the Flutter engine (a host program, not served as a library): the messenger between
// the plug-ins and the Dart side; an example plays the Dart side through invokeMethod and listen.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, Any>()

    val binaryMessenger: BinaryMessenger get() = this

    override fun setMessageHandler(channel: String, handler: Any?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** As Dart's invokeMethod: hands the call to the handler of [channel]; its reply reaches [reply]. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        val handler = handlers[channel] as? MethodChannel.MethodCallHandler ?: return reply.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), reply)
    }

    /** As Dart's receiveBroadcastStream().listen: opens the event stream of [channel] into [events]. */
    fun listen(channel: String, events: EventChannel.EventSink) =
        (handlers[channel] as EventChannel.StreamHandler).onListen(null, events)

    /** As cancelling that subscription: closes the event stream of [channel]. */
    fun cancel(channel: String) = (handlers[channel] as EventChannel.StreamHandler).onCancel(null)
}
