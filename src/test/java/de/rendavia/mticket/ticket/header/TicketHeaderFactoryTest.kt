/*
 * Builds a two-row ticket header through TicketHeaderFactory under Robolectric with native
 * graphics, then checks both the view tree and the pixels it draws. Rows become children of a
 * vertical LinearLayout, with heights converted from dp, and each element type maps to its own
 * view. Column weights come from element widths. A column with an unparsable colour is dropped and
 * reported. A template image with no entry falls back to a bundled pixel, and the layout of the
 * ticket's current state supplies the background.
 */
package de.rendavia.mticket.ticket.header

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import de.rendavia.mticket.model.ticket.*
import de.rendavia.mticket.util.ViewUtils.dpToPx
import de.rendavia.mticket.view.ticket.TicketEndDateTextView
import de.rendavia.mticket.view.ticket.TicketProgressView
import de.tickeos.mobile.android.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TicketHeaderFactoryTest {

    @Test
    fun buildsRowsAndColumnsFallsBackToThePixelAndLeavesOutABadColour() {
        val context = RuntimeEnvironment.getApplication()
        val now = System.currentTimeMillis()
        // Validity runs from one hour before to one hour after now, so the ticket counts as valid
        // when the header is built.
        val meta = BaseTicketMeta("m1", "p1", "vgn-live", validityBegin = now - 3_600_000, validityEnd = now + 3_600_000)
        val rows = listOf(
            TicketHeaderRow(40, listOf(
                TicketTextElement("VGN Ticket", bold = true, alignment = "Center").apply { width = 60 },
                TicketEndDateText("until").apply { width = 40 })),
            TicketHeaderRow(24, listOf(
                TicketColorElement("#00AA00").apply { width = 20 },
                TicketGradientElement(listOf("#0000FF", "#FF0000")).apply { width = 20 },
                TicketTemplateImageElement("missing").apply { width = 20 },
                TicketColorElement("no colour").apply { width = 10 },
                TicketProgressElement("#FFA500", now - 3_600_000, now + 3_600_000)
                    .apply { width = 30; marginLeft = 4; marginRight = 2 })))
        // the valid state's layout has its own background and takes the rows from the global one
        val header = TicketHeader(7, TicketHeaderLayout(TicketColorElement("#FFFFFF"), rows),
            mapOf("valid" to TicketHeaderLayout(TicketColorElement("#FFFF00"), null)))
        // The template's image map is empty, so the image element named missing has nothing to
        // resolve to.
        val template = TicketTemplate(TicketTemplateContent(header, emptyMap()))

        val group = TicketHeaderFactory.createHeader(context, meta, template) as LinearLayout

        assertEquals(LinearLayout.VERTICAL, group.orientation)
        val first = group.getChildAt(0) as LinearLayout
        val second = group.getChildAt(1) as LinearLayout
        assertEquals(listOf(dpToPx(40), dpToPx(24)), listOf(first.layoutParams.height, second.layoutParams.height))
        val title = first.getChildAt(0) as TextView
        assertEquals("VGN Ticket", title.text.toString())
        assertEquals(Typeface.BOLD, title.typeface.style)
        // The alignment string Center becomes both horizontal and vertical centring.
        assertEquals(Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL, title.gravity)
        assertTrue(first.getChildAt(1) is TicketEndDateTextView)
        assertTrue((first.getChildAt(1) as TextView).text.startsWith("until "))
        // the bad colour column is left out and reported, the others are built
        assertEquals(4, second.childCount)
        // ShadowLog captures the report under the tag ErrorReporter, and its message names the
        // colour key.
        assertTrue(ShadowLog.getLogsForTag("ErrorReporter").any { it.msg.contains("\"color\"") })
        assertTrue(second.getChildAt(1).background is GradientDrawable)
        val fallback = BitmapFactory.decodeResource(context.resources, R.drawable.fallback_pixel)
        // The fallback is compared pixel by pixel with sameAs, since decoding the resource again
        // yields a separate Bitmap object.
        assertTrue(((second.getChildAt(2) as ImageView).drawable as BitmapDrawable).bitmap.sameAs(fallback))
        val progress = second.getChildAt(3)
        assertTrue(progress is TicketProgressView)
        val params = progress.layoutParams as LinearLayout.LayoutParams
        // Weight is width divided by 100, so 30 gives 0.3, while margins are converted from dp
        // like the row heights.
        assertEquals(listOf(0.3f, dpToPx(4), dpToPx(2)), listOf(params.weight, params.leftMargin, params.rightMargin))

        // rendered in a window, as the app shows it
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setContentView(LinearLayout(activity).apply { addView(group) })
        // Idling the main looper runs the pending layout pass; before it the group has zero size,
        // and createBitmap would throw.
        shadowOf(Looper.getMainLooper()).idle()
        val bitmap = Bitmap.createBitmap(group.width, group.height, Bitmap.Config.ARGB_8888)
        group.draw(Canvas(bitmap))
        // mkdirs runs first because the file stream does not create missing directories.
        File("target").mkdirs()
        File("target/ticket_header.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Pixel (1,1) shows the yellow background of the valid state rather than the global white
        // one.
        assertEquals(Color.YELLOW, bitmap.getPixel(1, 1))
        // y = 40 + 12 dp is halfway down the 24 dp second row, and x = 10 dp falls inside its
        // first column, the green colour element.
        assertEquals(Color.parseColor("#00AA00"), bitmap.getPixel(dpToPx(10), dpToPx(52)))
    }
}
