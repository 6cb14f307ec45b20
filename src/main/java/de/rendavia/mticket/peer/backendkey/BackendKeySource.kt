package de.rendavia.mticket.peer.backendkey

/**
 * Supplies a key identifying the active backend.
 */
interface BackendKeySource {
    /**
     * The key depends on which implementation the factory picked.
     */
    fun getBackendKey(): String
}
