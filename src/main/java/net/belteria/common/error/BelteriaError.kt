/*
 * The common shape of CommonError and PersonalizationError, so callers can read code and message
 * alike.
 */
package net.belteria.common.error

/** An error the net.belteria libraries report: a code and a message. */
interface BelteriaError {
    val code: Int
    val message: String
}
