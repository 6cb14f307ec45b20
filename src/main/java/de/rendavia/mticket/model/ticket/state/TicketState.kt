package de.rendavia.mticket.model.ticket.state

import android.os.Parcelable
import de.rendavia.mticket.model.product.ProductFieldValues

/**
 * State of a ticket, e.g. whether it is valid, used, open or refundable.
 */
abstract class TicketState : Parcelable {
    /**
     * Null means there is nothing to hold an origin, and applyOrigin then has no effect.
     */
    abstract fun getOrigin(): ProductFieldValues?

    /**
     * Returns the identifier of the ticket.
     */
    abstract fun getIdentifier(): String?

    /**
     * Returns a string to display the current state of the ticket.
     */
    abstract fun getStateLabel(): String

    /**
     * Returns whether the ticket is valid.
     */
    abstract fun isValid(): Boolean

    /**
     * Returns whether the ticket is refundable.
     */
    abstract val isRefundable: Boolean

    /**
     * Returns whether the ticket has already been used.
     */
    abstract fun isUsed(): Boolean

    /**
     * Returns whether the ticket state is open.
     */
    abstract val isOpen: Boolean

    /**
     * Applies the ticket origin to display with the ticket state.
     *
     * @param origin
     */
    fun applyOrigin(origin: String) {
        // The origin is dropped without error when getOrigin returns null.
        getOrigin()?.setOrigin(origin)
    }
}
