package de.rendavia.mticket.peer.backendkey

import de.rendavia.mticket.backend.BackendManager

/**
 * Backend key source that returns the VU identifier of the active backend.
 */
class VuIdentifierBackendKeySource : BackendKeySource {
    override fun getBackendKey(): String {
        // Read on every call, so it follows the currently active backend.
        return BackendManager.getActiveBackend().getVuIdentifier()
    }
}
