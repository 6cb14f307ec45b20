/*
 * Holds the process-wide settings every Logger reads on each call: the console flag and the log
 * directory. Each named component writes to <name>.log in that directory.
 */
package net.belteria.common.logger

import java.io.File

/** The one logging switchboard of the net.belteria libraries. */
object Logging {

    /**
     * Volatile so that a change made on one thread is seen by loggers writing on others.
     */
    @Volatile
    var consoleLoggingEnabled = false

    /** Where log files go; no files are written until it is set. */
    @Volatile
    var logDirectory: File? = null

    fun logger(name: String): Logger = Logger(name)

    internal fun logFile(name: String): File? = logDirectory?.let { File(it, "$name.log") }

    /**
     * Returns sorted absolute paths of the .log files. With no directory set, or one that cannot
     * be listed, it returns an empty list.
     */
    fun logFilePaths(): List<String> =
        logDirectory?.listFiles { file -> file.name.endsWith(".log") }?.map { it.absolutePath }?.sorted() ?: emptyList()
}
