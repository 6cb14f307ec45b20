/*
 * A single check of whether the manifest sync service runs; being a fun interface, it can be
 * implemented by a lambda.
 */
package de.rendavia.mticket.buyticket.productlist

/** Tells ManifestSyncWatcher whether the manifest sync service is still running. */
fun interface ManifestSyncServiceStatusAccessor {
    fun isRunning(): Boolean
}
