/*
 * Builds the TicketManager and exposes the shared Logging settings. Both create and
 * getLogFilePaths point Logging at the app's files directory before doing anything else, so log
 * paths resolve there whichever of the two runs first. The manager also gets the same directory.
 */
package net.belteria.ticketing

import android.content.Context
import net.belteria.common.logger.Logging
import net.belteria.ticketing.http.efa.EfaBackend
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.http.shop.ShopBackend

object TicketManagerFactory {

    /**
     * A manager for the customer [customerKey]: direct products and the user's calls go to the shop,
     * products from trip results to the EFA backend; the product list URLs resolve against them. No
     * ticketing operation calls the personalization backend, so the manager does not keep it.
     */
    fun create(
        customerKey: String,
        personalizationBackend: PersonalizationBackend,
        shopBackend: ShopBackend,
        efaBackend: EfaBackend,
        directProductListUrl: String,
        fromTripProductListUrl: String,
        context: Context
    ): TicketManager {
        Logging.logDirectory = context.filesDir
        return TicketManager(customerKey, shopBackend, efaBackend, directProductListUrl, fromTripProductListUrl, context.filesDir)
    }

    /**
     * The flag lives on the Logging object, not on a TicketManager, so this call needs no manager
     * and affects everything in the process that reads the flag.
     */
    fun setConsoleLoggingEnabled(enabled: Boolean) {
        Logging.consoleLoggingEnabled = enabled
    }

    /** The log files the libraries wrote into the app's files directory. */
    fun getLogFilePaths(context: Context): List<String> {
        Logging.logDirectory = context.filesDir
        return Logging.logFilePaths()
    }
}
