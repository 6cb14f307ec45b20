/*
 * Turns an authorization code into stored login parameters through requestTokens and
 * PersistentManager.
 */
package net.belteria.personalization.util

import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.LoginParameters
import net.belteria.personalization.data.MainRequestParameters

/** Exchanges an authorization code and its PKCE verifier for tokens and keeps them. */
class LoginManager(private val persistentManager: PersistentManager) {

    /** The login and 0, or null, 1 and the error. */
    suspend fun login(code: String?, codeVerifier: String?, parameters: MainRequestParameters): Triple<LoginParameters?, Int, BelteriaError?> {
        // formOf leaves out any null entry, so a null code or verifier is simply missing from the
        // grant.
        val form = formOf(
            "grant_type" to "authorization_code", "code" to code, "code_verifier" to codeVerifier,
            "client_id" to parameters.client, "redirect_uri" to parameters.redirectUri
        )
        val (tokens, error) = requestTokens(parameters, form)
        // Nothing is saved on failure, so an earlier stored login stays.
        if (tokens == null) return Triple(null, 1, error)
        val loginParameters = LoginParameters(parameters.client, tokens)
        // save commits before returning, so getLoginParameters sees the new tokens as soon as
        // login returns.
        persistentManager.save(loginParameters)
        return Triple(loginParameters, 0, null)
    }
}
