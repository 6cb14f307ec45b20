/*
 * Describes the parts of a ticket header as plain data: each element carries the type string its
 * subclass passes, plus a width and margins any code may change, and the subclasses add text,
 * colour, gradient, clock, image or progress settings. TicketHeaderRow uses them as columns and
 * backgrounds, and TicketHeaderLayout uses one as its background.
 */
package de.rendavia.mticket.model.ticket

/**
 * A column of a header row: [width] in percent of the row, margins in dp.
 */
abstract class TicketHeaderElement(val type: String) {
    /**
     * Defaults to 100, the whole row; all four margins default to 0.
     */
    var width = 100
    var marginLeft = 0
    var marginTop = 0
    var marginRight = 0
    var marginBottom = 0
}

/** Text; a begin or end date text shows [text] before the date. Size in sp, colours as #RRGGBB. */
open class TicketTextElement(
    val text: String,
    val textColor: String = "#000000",
    val textSize: Float = 14f,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val alignment: String = "left",
    val blink: Boolean = false,
    val blinkDuration: Int = 1,
    val borderColor: String? = null,
    val borderWidth: Int = 0,
    type: String = "text"
) : TicketHeaderElement(type)

/**
 * Only text, colour and size can be given here; every other text setting keeps TicketTextElement's
 * default, and the type becomes beginDate, as the end date class below becomes endDate.
 */
class TicketBeginDateText(text: String = "", textColor: String = "#000000", textSize: Float = 14f) :
    TicketTextElement(text, textColor, textSize, type = "beginDate")

class TicketEndDateText(text: String = "", textColor: String = "#000000", textSize: Float = 14f) :
    TicketTextElement(text, textColor, textSize, type = "endDate")

class TicketColorElement(val color: String) : TicketHeaderElement("color")

class TicketGradientElement(val colors: List<String>, val orientation: String = "horizontal") :
    TicketHeaderElement("gradient")

class TicketClockContent(val color: String) : TicketHeaderElement("clock")

/** An image; a plain image's [key] is a drawable resource id, a template image's a template image key. */
open class TicketImageElement(val key: String, type: String = "image") : TicketHeaderElement(type)

/**
 * The key is passed on unchanged and is read as a template image key, an entry of
 * TicketTemplateContent.templateImages.
 */
class TicketTemplateImageElement(key: String) : TicketImageElement(key, "templateImage")

/**
 * animationParams is typed Any; the linear and circular parameter classes below are the shapes
 * this file defines, but the type does not limit it to them.
 */
class TicketAnimatedImageElement(key: String, val animationParams: Any) :
    TicketImageElement(key, "animatedImage")

/** The image moves from start to end (in percent of the view) and back in [duration] ms. */
data class TicketHeaderAnimationParamsLinear(
    val startX: Float, val startY: Float, val endX: Float, val endY: Float, val duration: Int
)

/** The image circles the centre (percent of the view) at [radius] dp once in [duration] ms. */
data class TicketHeaderAnimationParamsCircular(
    val centerX: Float, val centerY: Float, val radius: Int, val duration: Int
)

/** A bar showing how far the validity from [begin] to [end] (ms) has run. */
class TicketProgressElement(val color: String, val begin: Long, val end: Long) :
    TicketHeaderElement("progress")
