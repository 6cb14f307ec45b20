/*
 * Draws a bar from the left edge in the element's colour. Its width is the share of begin to end
 * that has passed by the wall clock, and the view redraws itself once a second so the bar grows.
 */
package de.rendavia.mticket.view.ticket

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import de.rendavia.mticket.common.ColorParser
import de.rendavia.mticket.model.ticket.TicketProgressElement
import de.rendavia.mticket.util.ViewUtils

/** A bar, at most [rowHeight] dp high, filled as far as the validity has run. */
class TicketProgressView(
    context: Context,
    private val element: TicketProgressElement,
    rowHeight: Int
) : View(context) {
    private val paint = Paint().apply { color = ColorParser.parseColor(element.color) }
    /**
     * Converted once at construction. The drawn bar is the smaller of this and the view's height.
     */
    private val barHeight = ViewUtils.dpToPx(rowHeight)

    /** The part of the validity that has run, 0..1. */
    private val progress: Float
        get() = if (element.end <= element.begin) 1f
        else ((System.currentTimeMillis() - element.begin).toFloat() / (element.end - element.begin))
            .coerceIn(0f, 1f)

    override fun onDraw(canvas: Canvas) {
        // For example, begin 0, end 1000 and now 250 give 0.25, so a 400 px wide view fills 100
        // px. An end not after begin shows the bar full.
        canvas.drawRect(0f, 0f, width * progress, minOf(height, barHeight).toFloat(), paint)
        // Keeps redrawing every second while the view is drawn, even after the bar is full.
        postInvalidateDelayed(1000)
    }
}
