/*
 * Posts a refresh_token grant through requestTokens and saves the login parameters that come back.
 */
package net.belteria.personalization.util

import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.LoginParameters
import net.belteria.personalization.data.MainRequestParameters

/** Trades the refresh token for new tokens and keeps them. */
class TokenRefreshmentManager(private val persistentManager: PersistentManager) {

    suspend fun requestRefreshedLoginParameters(refreshToken: String, parameters: MainRequestParameters): Pair<LoginParameters?, BelteriaError?> {
        // Unlike the authorization-code grant in LoginManager, no redirect URI is sent.
        val form = formOf("grant_type" to "refresh_token", "refresh_token" to refreshToken, "client_id" to parameters.client)
        val (tokens, error) = requestTokens(parameters, form)
        // On failure the stored login stays untouched and the error is passed on.
        if (tokens == null) return Pair(null, error)
        // The client stored with the new login is taken from parameters, not from the old login.
        val loginParameters = LoginParameters(parameters.client, tokens)
        persistentManager.save(loginParameters)
        return Pair(loginParameters, null)
    }
}
