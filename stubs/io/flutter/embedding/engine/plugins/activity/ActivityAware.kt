// Stand-in for the Flutter engine (a host program, not served as a library): plug-ins that follow
// the host activity.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/**
 * Lacks Flutter's addActivityResultListener; only the activity is held.
 */
class ActivityPluginBinding(val activity: Activity)
