/*
 * On each frame, onDraw turns the time since construction into a fraction of the period and asks
 * the subclass for the image centre at that fraction. It then draws the image there and requests
 * the next frame. The linear subclass moves between two points given in percent of the view; the
 * circular one moves around a centre in percent with a radius in dp. Each setup sets params, image
 * and period together.
 */
package de.rendavia.mticket.view.ticket

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParamsCircular
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParamsLinear
import de.rendavia.mticket.util.ViewUtils
import kotlin.math.cos
import kotlin.math.sin

/** Draws an image that moves without end, one period every [duration] ms. */
abstract class TicketAnimatedView(context: Context) : View(context) {
    protected var image: Drawable? = null
    /**
     * The default of 1 ms keeps the modulo and division in onDraw away from zero, and setup also
     * clamps the period to at least 1.
     */
    protected var duration = 1
    /**
     * Fixed at construction, so the phase counts from when the view was created, not from when it
     * was first drawn.
     */
    private val start = SystemClock.uptimeMillis()

    /** The image's centre in px at [t], the part of the period that has run (0..1). */
    protected abstract fun position(t: Float): FloatArray

    override fun onDraw(canvas: Canvas) {
        // Without an image nothing is drawn and no next frame is requested, so the loop stops
        // until something else invalidates the view.
        val d = image ?: return
        // For example, 2500 ms since start with duration 1000 gives 500 % 1000 / 1000 = 0.5.
        val (x, y) = position((SystemClock.uptimeMillis() - start) % duration / duration.toFloat())
        // An image without an intrinsic size (reported as -1) is drawn as a square as high as the
        // view, centred on the position.
        val w = (if (d.intrinsicWidth > 0) d.intrinsicWidth else height) / 2
        val h = (if (d.intrinsicHeight > 0) d.intrinsicHeight else height) / 2
        d.setBounds(x.toInt() - w, y.toInt() - h, x.toInt() + w, y.toInt() + h)
        d.draw(canvas)
        // Requesting the next frame from onDraw keeps the animation going for as long as the view
        // is drawn.
        postInvalidateOnAnimation()
    }
}

/** The image moves from start to end and back. */
class TicketLinearAnimatedView(context: Context) : TicketAnimatedView(context) {
    private lateinit var params: TicketHeaderAnimationParamsLinear

    fun setup(params: TicketHeaderAnimationParamsLinear, drawable: Drawable?) {
        this.params = params
        image = drawable
        duration = maxOf(1, params.duration)
    }

    override fun position(t: Float): FloatArray {
        // f rises from 0 to 1 over the first half and falls back over the second half; both t 0.25
        // and t 0.75 give 0.5.
        val f = if (t < 0.5f) 2 * t else 2 - 2 * t
        return with(params) {
            // Coordinates are percent of the view. For example, startX 10 and endX 90 at f 0.5
            // give 50, which is 150 px in a 300 px wide view.
            floatArrayOf(
                (startX + (endX - startX) * f) * width / 100,
                (startY + (endY - startY) * f) * height / 100
            )
        }
    }
}

/** The image circles the centre. */
class TicketCircularAnimatedView(context: Context) : TicketAnimatedView(context) {
    private lateinit var params: TicketHeaderAnimationParamsCircular

    fun setup(params: TicketHeaderAnimationParamsCircular, drawable: Drawable?) {
        this.params = params
        image = drawable
        duration = maxOf(1, params.duration)
    }

    override fun position(t: Float): FloatArray {
        // One full turn per period, starting right of the centre. Since screen y points down,
        // increasing sin moves it clockwise.
        val a = 2 * Math.PI * t
        // The radius is in dp and converted on every frame, while the centre is in percent of the
        // view's size.
        val r = ViewUtils.dpToPx(params.radius)
        return floatArrayOf(
            (params.centerX * width / 100 + r * cos(a)).toFloat(),
            (params.centerY * height / 100 + r * sin(a)).toFloat()
        )
    }
}
