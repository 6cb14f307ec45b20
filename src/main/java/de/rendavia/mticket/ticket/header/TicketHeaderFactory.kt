/*
 * Builds the Android view tree for a ticket header from a ticket template: a vertical LinearLayout
 * holding one horizontal LinearLayout per header row, each filled with one view per column.
 * createHeader resolves the ticket state and header layout, applies the layout background and
 * calls createRow for each row. createRow hands each column to createColumnView, which picks a
 * view by the element's runtime type and styles text views through applyTextStyle. Backgrounds for
 * the header and its rows go through applyBackground, which handles only color and gradient
 * elements. A column whose view cannot be built is logged and reported and then left out, so the
 * rest of the header is still built.
 */
package de.rendavia.mticket.ticket.header

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import de.rendavia.mticket.common.ColorParser
import de.rendavia.mticket.common.ErrorReporter
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.util.ViewUtils
import de.rendavia.mticket.model.ticket.BaseTicketMeta
import de.rendavia.mticket.model.ticket.TicketAnimatedImageElement
import de.rendavia.mticket.model.ticket.TicketBeginDateText
import de.rendavia.mticket.model.ticket.TicketClockContent
import de.rendavia.mticket.model.ticket.TicketColorElement
import de.rendavia.mticket.model.ticket.TicketEndDateText
import de.rendavia.mticket.model.ticket.TicketGradientElement
import de.rendavia.mticket.model.ticket.TicketHeader
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParamsCircular
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParamsLinear
import de.rendavia.mticket.model.ticket.TicketHeaderElement
import de.rendavia.mticket.model.ticket.TicketHeaderRow
import de.rendavia.mticket.model.ticket.TicketImageElement
import de.rendavia.mticket.model.ticket.TicketProgressElement
import de.rendavia.mticket.model.ticket.TicketStateInfo
import de.rendavia.mticket.model.ticket.TicketTemplate
import de.rendavia.mticket.model.ticket.TicketTemplateImageElement
import de.rendavia.mticket.model.ticket.TicketTextElement
import de.rendavia.mticket.view.ticket.TicketBeginDateTextView
import de.rendavia.mticket.view.ticket.TicketBorderColor
import de.rendavia.mticket.view.ticket.TicketCircularAnimatedView
import de.rendavia.mticket.view.ticket.TicketEndDateTextView
import de.rendavia.mticket.view.ticket.TicketImageView
import de.rendavia.mticket.view.ticket.TicketLinearAnimatedView
import de.rendavia.mticket.view.ticket.TicketProgressView
import de.rendavia.mticket.view.ticket.TicketTextLabel
import de.rendavia.mticket.view.ticket.TicketAnimatedView
import de.rendavia.mticket.view.clock.TicketClockView
import de.tickeos.mobile.android.R

object TicketHeaderFactory {
    /**
     * Log tag for every LogCat.e call in this object.
     */
    private const val TAG = "TicketHeaderFactory"

    /**
     * Create Header ViewGroup
     */
    @JvmStatic
    fun createHeader(
        context: Context,
        meta: BaseTicketMeta,
        template: TicketTemplate
    ): ViewGroup {
        // extract header from template content
        val header = template.content.ticketContent as TicketHeader

        // get ticket state and layout for this header
        val headerId = header.id
        // The cast above throws ClassCastException when the template content is not a
        // TicketHeader, and nothing here catches it. The state is looked up by header id, and its
        // layout decides which background and rows are shown.
        val ticketState = meta.getTicketState(context, headerId)
        val headerLayout = ticketState.getHeaderLayout(header)
        val templateImageMap = template.content.templateImages

        // create header root view
        val headerGroup = LinearLayout(context)
        headerGroup.orientation = LinearLayout.VERTICAL
        // Width fills the parent and height wraps, so the header is as tall as the sum of its row
        // heights.
        headerGroup.layoutParams =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        applyBackground(headerGroup, headerLayout.background)
        // When the resolved layout has no rows, the header is just the background-colored group
        // with no children.
        headerLayout.rows?.forEach { row ->
            val rowLayout = createRow(row, context, ticketState, headerId, templateImageMap)
            // Replaces the WRAP_CONTENT params set in createRow with a fixed height, which is
            // row.height in dp converted to pixels by ViewUtils.dpToPx.
            rowLayout.layoutParams =
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewUtils.dpToPx(row.height)
                )
            headerGroup.addView(rowLayout)
        }
        return headerGroup
    }

    /**
     * Creates a horizontal row containing the views of the row's columns.
     */
    private fun createRow(
        row: TicketHeaderRow,
        context: Context,
        ticketState: TicketStateInfo,
        headerId: Int,
        templateImages: Map<String, String>
    ): ViewGroup {
        val rowGroup = LinearLayout(context)
        rowGroup.orientation = LinearLayout.HORIZONTAL
        rowGroup.layoutParams =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

        // Without a row background the row draws nothing itself, so the header background shows
        // through.
        row.background?.let { bg ->
            applyBackground(rowGroup, bg)
        }

        // checkColumnWidths only logs a mismatch and returns the same columns, so rows whose
        // widths do not total 100 are still built.
        for (column in checkColumnWidths(row.columns)) {
            val view = createColumnView(column, context, row.height, ticketState, headerId, templateImages)
            // A null view, from an unmatched element type or a failed creation, is skipped; its
            // width then takes no share of the row.
            if (view != null) {
                // columnWidth is [0, 100]
                val layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    column.width / 100f
                )
                // Width 0 plus weight makes LinearLayout split the row by weight. With no
                // weightSum set, the weights are compared with their own total: widths 40 and 40
                // give weights 0.4 and 0.4, and each column gets half the row. Margins are given
                // in dp and converted here.
                layoutParams.setMargins(
                    ViewUtils.dpToPx(column.marginLeft),
                    ViewUtils.dpToPx(column.marginTop),
                    ViewUtils.dpToPx(column.marginRight),
                    ViewUtils.dpToPx(column.marginBottom)
                )
                view.layoutParams = layoutParams
                rowGroup.addView(view)
            }
        }
        return rowGroup
    }

    /**
     * Adds up the Int widths and only logs when the total differs from 100. Example: 30+30+30 = 90
     * logs an error; an empty row sums to 0 and also logs.
     */
    private fun checkColumnWidths(columns: Iterable<TicketHeaderElement>): Iterable<TicketHeaderElement> {
        if (columns.sumOf { it.width } != 100) {
            LogCat.e(TAG, "TicketHeaderContent width does not add up to 100.")
        }
        return columns
    }

    /**
     * Builds one column view by matching the element type, or returns null when no branch matches
     * or creation throws.
     */
    private fun createColumnView(
        column: TicketHeaderElement,
        context: Context,
        rowHeight: Int,
        ticketState: TicketStateInfo,
        headerId: Int,
        templateImages: Map<String, String>
    ): View? {
        // Each branch assigns view as its last step, so an exception thrown earlier in a branch
        // leaves it null.
        var view: View? = null

        try {
            // Branch order matters: the begin and end date elements are passed to applyTextStyle,
            // so they are TicketTextElement subtypes and must be matched before the general text
            // branch. The animated and template image elements are likewise matched inside the
            // TicketImageElement branch.
            when (column) {
                is TicketEndDateText -> {
                    // add text view with the end value of this ticket state
                    val border = TicketBorderColor(column.borderColor, column.borderWidth)
                    // Gets the end time of the resolved ticket state; the begin view below also
                    // receives headerId, which the end view does not.
                    val endDateTextView =
                        TicketEndDateTextView(context, column, ticketState.end.time, border)
                    applyTextStyle(endDateTextView, column)
                    endDateTextView.isAnimated = true
                    view = endDateTextView
                }
                is TicketBeginDateText -> {
                    // add text view with the begin value of this ticket state
                    val border = TicketBorderColor(column.borderColor, column.borderWidth)
                    val beginDateTextView =
                        TicketBeginDateTextView(context, column, headerId, ticketState.begin.time, border)
                    applyTextStyle(beginDateTextView, column)
                    beginDateTextView.isAnimated = true
                    view = beginDateTextView
                }
                is TicketTextElement -> {
                    val border = TicketBorderColor(column.borderColor, column.borderWidth)
                    val textView = TicketTextLabel(context, border)
                    textView.text = column.text
                    applyTextStyle(textView, column)
                    view = textView
                }
                is TicketColorElement -> {
                    val colorView = View(context)
                    // The color string is parsed by ColorParser; a parse failure throws and is
                    // handled by the catch below.
                    colorView.setBackgroundColor(ColorParser.parseColor(column.color))
                    view = colorView
                }
                is TicketGradientElement -> {
                    view = createGradientView(column, context)
                }
                is TicketClockContent -> {
                    val color = ColorParser.parseColor(column.color)
                    view = TicketClockView(context, color)
                }
                is TicketImageElement -> when (column) {
                    is TicketAnimatedImageElement -> {
                        // The key is read as an Android drawable resource id. A non-numeric key
                        // throws NumberFormatException, which the catch below turns into a null
                        // view.
                        val imageDrawable: Drawable? = ContextCompat.getDrawable(context, column.key.toInt())
                        val animatedView: TicketAnimatedView
                        // Any params that are not linear are cast to circular. Params of another
                        // type fail the cast at 241, and the catch handles it.
                        if (column.animationParams is TicketHeaderAnimationParamsLinear) {
                            animatedView = TicketLinearAnimatedView(context)
                            animatedView.setup(column.animationParams as TicketHeaderAnimationParamsLinear, imageDrawable)
                        } else {
                            // otherwise circular
                            animatedView = TicketCircularAnimatedView(context)
                            animatedView.setup(column.animationParams as TicketHeaderAnimationParamsCircular, imageDrawable)
                        }
                        // Returns at once instead of assigning view; the result is the same
                        // because nothing runs after the try for a successful build.
                        return animatedView
                    }
                    is TicketTemplateImageElement -> {
                        var imageDrawable: Drawable?
                        val key = column.key
                        // Template images are looked up by the element key, and the mapped value
                        // is resolved by ViewUtils.getDrawable. A missing key does not fail the
                        // column: it logs and shows the fallback_pixel drawable instead.
                        if (templateImages.containsKey(key)) {
                            imageDrawable = ViewUtils.getDrawable(context, templateImages[key])
                        } else {
                            LogCat.e(
                                TAG,
                                "getDrawable(String): " +
                                    "The image \"$key\" could not be found. " +
                                    "Probably the TicketTemplate is configured wrong. " +
                                    "Using \"fallback_pixel\" image."
                            )
                            imageDrawable = ContextCompat.getDrawable(context, R.drawable.fallback_pixel)
                        }
                        return TicketImageView(context, imageDrawable)
                    }
                    else -> {
                        // A plain image element also treats its key as a resource id, and
                        // CENTER_CROP fills the column, cropping whatever overflows.
                        val imageView = ImageView(context)
                        val imageDrawable: Drawable? = ContextCompat.getDrawable(context, column.key.toInt())
                        imageView.setImageDrawable(imageDrawable)
                        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                        view = imageView
                    }
                }
                is TicketProgressElement -> {
                    // Receives the row height in dp units as stored, not converted to pixels.
                    view = TicketProgressView(context, column, rowHeight)
                }
            }
        } catch (e: Exception) {
            // Only Exception is caught, so Errors still propagate. The failure is both logged and
            // passed to ErrorReporter, with the element type in the message.
            val errorMsg: String = "Creation of view \"${column.type}\" for Ticket failed." +
                " ${e.javaClass.simpleName}: ${e.message}"
            LogCat.e(TAG, "createView: $errorMsg")
            ErrorReporter.reportError(context, ErrorReporter.format("", errorMsg))
        }

        return view
    }

    /**
     * Activates Blinking
     */
    private fun startBlinkAnimation(
        textView: TextView,
        isEnabled: Boolean,
        blinkDuration: Int
    ) {
        // Fades alpha from 0 to 1 over blinkDuration seconds, then reverses, forever. Example:
        // blinkDuration 2 gives a 2000 ms fade-in followed by a 2000 ms fade-out. When blinking is
        // disabled, nothing is started and the view keeps its current animation state.
        if (isEnabled) {
            val anim: Animation = AlphaAnimation(0.0f, 1.0f)
            anim.duration = blinkDuration * 1000L
            anim.startOffset = 20
            anim.repeatMode = Animation.REVERSE
            anim.repeatCount = Animation.INFINITE
            textView.startAnimation(anim)
        }
    }

    /**
     * Apply style for the given text element.
     */
    private fun applyTextStyle(
        view: TextView,
        params: TicketTextElement
    ) {
        // color
        view.setTextColor(ColorParser.parseColor(params.textColor))

        // size
        view.textSize = params.textSize

        // boldness and italic
        if (params.bold) {
            // A null typeface with a style uses the default family in that style. The later calls
            // override earlier ones, so when both flags are set, BOLD_ITALIC wins. With neither
            // flag set, the typeface is not touched.
            view.setTypeface(null, Typeface.BOLD)
        }
        if (params.italic) {
            view.setTypeface(null, Typeface.ITALIC)
        }
        if (params.bold && params.italic) {
            view.setTypeface(null, Typeface.BOLD_ITALIC)
        }

        // alignment
        val gravity = when {
            // Matching ignores case; any other value falls back to START.
            params.alignment.equals("center", ignoreCase = true) -> Gravity.CENTER_HORIZONTAL
            params.alignment.equals("right", ignoreCase = true) -> Gravity.END
            else -> Gravity.START
        }
        // CENTER_VERTICAL is always added, so the text sits in the middle of the MATCH_PARENT
        // column height.
        view.gravity = gravity or Gravity.CENTER_VERTICAL

        // maximum number of lines
        view.setSingleLine(true)
        // Together with the END ellipsize, this cuts text that does not fit to one line ending in
        // an ellipsis.
        view.setLines(1)
        view.ellipsize = TextUtils.TruncateAt.END

        // activate blink
        startBlinkAnimation(textView = view, isEnabled = params.blink, blinkDuration = params.blinkDuration)
    }

    /**
     * Builds a standalone gradient column. The orientation "horizontal", matched ignoring case,
     * runs left to right; every other value runs top to bottom.
     */
    private fun createGradientView(data: TicketGradientElement, context: Context): View {
        val view = View(context)

        val gradientOrientation = if (data.orientation.equals("horizontal", ignoreCase = true)) {
            GradientDrawable.Orientation.LEFT_RIGHT
        } else {
            GradientDrawable.Orientation.TOP_BOTTOM
        }

        val len = data.colors.size
        // Only 1 to 3 colors are accepted. For 0 or 4 or more, the error is logged and a view with
        // no background is returned, so the column still takes its width but shows nothing.
        if (len <= 0 || len > 3) {
            LogCat.e(TAG, "Error in createGradientView: $len colors found.")
        } else {
            val colors = IntArray(len)
            for (i in 0 until len) {
                colors[i] = ColorParser.parseColor(data.colors[i])
            }
            view.background = GradientDrawable(gradientOrientation, colors)
        }
        return view
    }

    /**
     * Uses the same orientation and 1-to-3-color rule as createGradientView, but an out-of-range
     * count is not logged and leaves the group's background unchanged.
     */
    private fun applyGradientBackground(rowGroup: ViewGroup, data: TicketGradientElement) {
        val gradientOrientation = if (data.orientation.equals("horizontal", ignoreCase = true)) {
            GradientDrawable.Orientation.LEFT_RIGHT
        } else {
            GradientDrawable.Orientation.TOP_BOTTOM
        }

        val len = data.colors.size
        val drawable = if (len <= 0 || len > 3) {
            null
        } else {
            val colors = IntArray(len)
            for (i in 0 until len) {
                colors[i] = ColorParser.parseColor(data.colors[i])
            }
            GradientDrawable(gradientOrientation, colors)
        }

        drawable?.let {
            rowGroup.background = it
        }
    }

    private fun applyColorBackground(rowGroup: ViewGroup, data: TicketColorElement) {
        rowGroup.setBackgroundColor(ColorParser.parseColor(data.color))
    }

    /**
     * Shared by the header root and the rows. A null element or any type other than color or
     * gradient leaves the background as it is.
     */
    private fun applyBackground(rowGroup: ViewGroup, data: TicketHeaderElement?) {
        when (data) {
            is TicketColorElement -> applyColorBackground(rowGroup, data)
            is TicketGradientElement -> applyGradientBackground(rowGroup, data)
            else -> {}
        }
    }
}
