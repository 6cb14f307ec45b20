/*
 * Groups a ticket with the namespace and label it is ranked under; those three are set once by the
 * constructor, and only the rank changes afterwards.
 */
package de.rendavia.mticket.model.product;

import de.rendavia.mticket.model.ticket.BaseTicketMeta;

import java.math.BigDecimal;

/**
 * A personal top seller: the ticket it came from, the backend and the next-action label it is
 * ranked under.
 */
public final class RankedProduct {
    public final BaseTicketMeta ticket;
    public final String namespace;
    public final String label;
    /**
     * Null until setRank is called; PersonalTopSeller.insertAll writes it with toPlainString, so
     * every product needs a rank before that call.
     */
    private BigDecimal rank;

    public RankedProduct(BaseTicketMeta ticket, String namespace, String label) {
        this.ticket = ticket;
        this.namespace = namespace;
        this.label = label;
    }

    public BigDecimal getRank() {
        return rank;
    }

    public void setRank(BigDecimal rank) {
        this.rank = rank;
    }
}
