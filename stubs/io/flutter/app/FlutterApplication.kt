// Stand-in for the Flutter engine's io.flutter.app.FlutterApplication (the host program is not
// served): a plain Application the app's own Application extends.
package io.flutter.app

import android.app.Application

open class FlutterApplication : Application()
