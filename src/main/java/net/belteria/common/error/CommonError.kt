package net.belteria.common.error

/**
 * A plain BelteriaError with value equality on code and message.
 */
data class CommonError(override val code: Int, override val message: String) : BelteriaError
