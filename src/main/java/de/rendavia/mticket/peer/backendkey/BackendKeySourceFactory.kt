/*
 * On each call, this picks a key source for the active backend: its VU identifier if it uses one,
 * otherwise its key.
 */
package de.rendavia.mticket.peer.backendkey

import de.rendavia.mticket.backend.BackendManager

/**
 * Selects the [BackendKeySource] for the active backend.
 */
object BackendKeySourceFactory {
    @JvmStatic
    fun select(): BackendKeySource =
        if (BackendManager.getActiveBackend().usesVuIdentifier()) {
            VuIdentifierBackendKeySource()
        } else {
            ActiveBackendKeySource()
        }
}
