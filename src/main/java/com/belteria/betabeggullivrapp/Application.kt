/*
 * When the Flutter application is created, the library's backend is set to "vgn-live".
 */
package com.belteria.betabeggullivrapp

import de.rendavia.mticket.TickeosLibrary
import io.flutter.app.FlutterApplication

class Application : FlutterApplication() {

    override fun onCreate() {
        super.onCreate()
        TickeosLibrary.setBackend(applicationContext, "vgn-live")
    }
}
