/*
 * Shows one drawable scaled, keeping its aspect ratio, to cover the whole view. A null drawable
 * leaves the view empty.
 */
package de.rendavia.mticket.view.ticket

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView

/** A template image filling its column; what overflows is cut off. */
class TicketImageView(context: Context, drawable: Drawable?) : ImageView(context) {
    init {
        setImageDrawable(drawable)
        scaleType = ScaleType.CENTER_CROP
    }
}
