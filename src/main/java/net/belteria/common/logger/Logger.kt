/*
 * Each write reads the current Logging settings, so enabling the console or setting a directory
 * affects existing loggers at once.
 */
package net.belteria.common.logger

import java.io.File

/** Writes a named component's messages to the console (while enabled) and to its log file. */
class Logger internal constructor(private val name: String) {

    fun debug(tag: String, message: () -> String) = write("D", tag, message)

    fun error(tag: String, message: () -> String) = write("E", tag, message)

    private fun write(level: String, tag: String, message: () -> String) {
        val consoleEnabled = Logging.consoleLoggingEnabled
        val file = Logging.logFile(name)
        // The message lambda runs only when some output is enabled, so building a costly message
        // costs nothing while logging is off.
        if (!consoleEnabled && file == null) return
        // A line reads like "<millis> E/<name>/<tag>: text".
        val line = "${System.currentTimeMillis()} $level/$name/$tag: ${message()}"
        if (consoleEnabled) println(line)
        // Locking on Logging serializes appends across all loggers. mkdirs creates the directory
        // on the first write.
        file?.let { synchronized(Logging) { it.parentFile?.mkdirs(); it.appendText(line + "\n") } }
    }
}
