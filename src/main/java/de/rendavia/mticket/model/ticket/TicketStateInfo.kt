/*
 * Gives a ticket's state at one instant, now, passed in at construction, so the state does not
 * move on with time and a later state needs a new instance. The checks, the state label and the
 * header layout all test in the same order: open first, then active, otherwise used.
 */
package de.rendavia.mticket.model.ticket

import android.content.Context
import android.os.Parcel
import de.rendavia.mticket.model.product.ProductFieldValues
import de.rendavia.mticket.model.ticket.state.TicketState
import de.rendavia.mticket.ticket.header.HeaderLayoutMerger
import de.tickeos.mobile.android.R
import java.util.Date

/**
 * A ticket's state at the time [now], from its validity: open before it begins, valid until it
 * ends, used after.
 */
class TicketStateInfo(
    private val context: Context,
    private val meta: BaseTicketMeta,
    val headerId: Int,
    private val now: Long,
) : TicketState() {
    val begin = Date(meta.validityBegin)
    val end = Date(meta.validityEnd)

    /** Not over yet: valid now or still to begin. */
    val isActive: Boolean get() = now < end.time
    /**
     * Both bounds compare with strict less-than: with begin 1000 and end 2000, now 999 is open,
     * 1500 is valid and 2000 is used. A ticket whose validity reads as 0 for both is used for any
     * positive now.
     */
    override val isOpen: Boolean get() = now < begin.time
    override val isRefundable: Boolean get() = isOpen
    override fun isValid() = isActive && !isOpen
    override fun isUsed() = !isActive
    override fun getOrigin(): ProductFieldValues? = meta.fieldValues
    override fun getIdentifier(): String? = meta.metaId

    override fun getStateLabel(): String = context.getString(
        when {
            // isOpen is tested before isActive because an open ticket whose begin precedes its end
            // is also active.
            isOpen -> R.string.tickeos_ticket_state_open
            isActive -> R.string.tickeos_ticket_state_valid
            else -> R.string.tickeos_ticket_state_used
        }
    )

    /**
     * The header's layout for this state ("open", "valid" or "used"), completed from the header's
     * global layout.
     */
    fun getHeaderLayout(header: TicketHeader): TicketHeaderLayout = HeaderLayoutMerger.mergeHeaderLayouts(
        header.globalLayout,
        header.layouts[if (isOpen) "open" else if (isActive) "valid" else "used"] ?: TicketHeaderLayout(null, null)
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(meta.metaId)
        dest.writeInt(headerId)
        dest.writeLong(begin.time)
        dest.writeLong(end.time)
    }
}
