/*
 * Sends the profile calls to the backend. The calls that return data go through call and decode
 * the answer. The two PUT updates use send and keep only its error.
 */
package net.belteria.personalization.util

import kotlinx.serialization.encodeToString
import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.ChangePasswordData
import net.belteria.personalization.data.ChangePasswordDataResult
import net.belteria.personalization.data.ChangeSecurityQuestionParameter
import net.belteria.personalization.data.ChangeUserNameData
import net.belteria.personalization.data.ChangeUserNameResult
import net.belteria.personalization.data.DeleteUserProfileResponse
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.UserProfile

/** The logged-in user's profile at the backend. */
class UserProfileManager {

    /**
     * The path carries no user id; only the bearer token goes with it.
     */
    suspend fun startUserProfileRequest(token: String, parameters: MainRequestParameters): Pair<UserProfile?, BelteriaError?> =
        call("GET", parameters, "/profile", token)

    /**
     * The answer's text is discarded, and a null result means the backend took the update. id is
     * URL-encoded into the path, and a null one gives an empty segment.
     */
    suspend fun updateUserProfile(token: String, id: String?, userProfile: UserProfile?, parameters: MainRequestParameters): BelteriaError? =
        send("PUT", parameters, "/profile/${encode(id)}", token, backendJson.encodeToString(userProfile)).second

    /**
     * Name and password go as {"name": ..., "password": ...}, with nulls written as JSON null.
     */
    suspend fun startDeleteUserProfileRequest(name: String?, password: String?, token: String, parameters: MainRequestParameters): Pair<DeleteUserProfileResponse?, BelteriaError?> =
        call("POST", parameters, "/profile/delete", token, backendJson.encodeToString(mapOf("name" to name, "password" to password)))

    suspend fun changePassword(token: String, data: ChangePasswordData?, parameters: MainRequestParameters): Pair<ChangePasswordDataResult?, BelteriaError?> =
        call("POST", parameters, "/profile/password", token, backendJson.encodeToString(data))

    suspend fun changeUserName(token: String, data: ChangeUserNameData?, parameters: MainRequestParameters): Pair<ChangeUserNameResult?, BelteriaError?> =
        call("POST", parameters, "/profile/username", token, backendJson.encodeToString(data))

    /**
     * As with updateUserProfile, only the error comes back; the property id is encoded into the
     * middle of the path.
     */
    suspend fun changeSecurityQuestion(token: String, userPropertyId: String?, parameter: ChangeSecurityQuestionParameter?, parameters: MainRequestParameters): BelteriaError? =
        send("PUT", parameters, "/profile/properties/${encode(userPropertyId)}/security-question", token, backendJson.encodeToString(parameter)).second
}
