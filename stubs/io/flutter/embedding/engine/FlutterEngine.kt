// Stand-in for the Flutter engine (a host program, not served as a library): it attaches plug-ins
// as Flutter's plug-in registrant does, and to an activity.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class FlutterEngine(context: Context) {
    private val applicationContext = context.applicationContext
    private val plugins = mutableListOf<FlutterPlugin>()

    val dartExecutor = DartExecutor()

    fun addPlugin(plugin: FlutterPlugin) {
        plugins += plugin
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(applicationContext, this))
    }

    /**
     * Flutter attaches through the engine's activityControlSurface with a lifecycle; here each
     * ActivityAware plug-in gets only the activity.
     */
    fun attachToActivity(activity: Activity) =
        plugins.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(ActivityPluginBinding(activity)) }
}
