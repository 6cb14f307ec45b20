/*
 * A TextView that draws a rectangular stroke border over its text when the border has a colour and
 * a positive width. It can scroll overflowing text as a marquee, and gives subclasses dateText to
 * append a formatted time to a prefix.
 */
package de.rendavia.mticket.view.ticket

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextUtils
import android.widget.TextView
import de.rendavia.mticket.common.ColorParser
import de.rendavia.mticket.util.ViewUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A header border: colour as #RRGGBB (null: none), width in dp. */
data class TicketBorderColor(val color: String?, val width: Int)

/** A header text, framed by its border. */
open class TicketTextLabel(context: Context, border: TicketBorderColor) : TextView(context) {
    /**
     * With a null colour, or a width of 0 or less, no Paint is made and onDraw draws no border.
     */
    private val borderPaint = border.color?.takeIf { border.width > 0 }?.let {
        Paint().apply {
            style = Paint.Style.STROKE
            color = ColorParser.parseColor(it)
            strokeWidth = ViewUtils.dpToPx(border.width).toFloat()
        }
    }

    /** An animated label scrolls a text that does not fit instead of cutting it. */
    var isAnimated = false
        set(value) {
            field = value
            ellipsize = if (value) TextUtils.TruncateAt.MARQUEE else TextUtils.TruncateAt.END
            // A marquee only scrolls while the view is selected, so selection follows the flag.
            isSelected = value
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        borderPaint?.let {
            // A stroke is centred on its path, so insetting by half its width keeps the whole
            // border inside the view; a 4 px stroke is drawn 2 px from each edge.
            val inset = it.strokeWidth / 2
            canvas.drawRect(inset, inset, width - inset, height - inset, it)
        }
    }

    /**
     * An empty prefix leaves just the date, since trim drops the leading space. The time is epoch
     * milliseconds, formatted in the default zone and locale.
     */
    protected fun dateText(prefix: String, time: Long): String =
        "$prefix ${SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(time))}".trim()
}
