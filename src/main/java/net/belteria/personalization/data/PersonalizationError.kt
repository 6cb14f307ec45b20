/*
 * Defines the numeric codes of personalization errors and the error type that carries them.
 * httpStatus defaults to null.
 */
package net.belteria.personalization.data

import net.belteria.common.error.BelteriaError

/**
 * Each constant holds a fixed number, so reordering the constants does not change their codes.
 */
enum class PersonalizationErrorCodes(val code: Int) {
    NoTokenRequestParameters(1001),
    NoAccessTokenAvailable(1002),
    /** The backend answered with an HTTP error status. */
    RequestRefused(1003)
}

/** An error of the personalization library; [httpStatus] is the backend's status of a refused request. */
data class PersonalizationError(
    override val code: Int,
    override val message: String,
    val httpStatus: Int? = null
) : BelteriaError
