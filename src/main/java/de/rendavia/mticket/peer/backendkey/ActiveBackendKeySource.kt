package de.rendavia.mticket.peer.backendkey

import de.rendavia.mticket.backend.BackendManager

/**
 * Backend key source that returns the key of the active backend.
 */
class ActiveBackendKeySource : BackendKeySource {
    override fun getBackendKey(): String {
        // Read on every call, so it follows the currently active backend.
        return BackendManager.getActiveBackend().getKey()
    }
}
