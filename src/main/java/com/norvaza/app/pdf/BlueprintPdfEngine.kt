package com.norvaza.app.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.util.Log
import com.norvaza.app.model.CellProperties
import com.norvaza.app.model.PdfTextItem
import com.norvaza.app.model.PhotoAnnotation
import com.norvaza.app.model.PinAnnotation
import com.norvaza.app.model.TextAnnotation
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition
import java.io.Closeable
import java.io.File
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Opens a drawing file: a PDF (pdfbox-android) or a PNG/JPG image (one page).
 *
 * Page space: the pixels of the bitmap renderPage returns. A PDF page is rendered at RENDER_SCALE
 * pixels per point, lowered for a page whose longer side would pass MAX_PAGE_PX, so that its
 * longer side is MAX_PAGE_PX; an image keeps its own size, scaled down the same way. The text
 * items of a page are in the same space, so annotations line up with both.
 */
class BlueprintPdfEngine(context: Context, private val file: File) : Closeable {

    private val lock = Any()
    private var document: PDDocument? = null
    private var renderer: PDFRenderer? = null

    val isPdf: Boolean = file.name.lowercase().endsWith(".pdf") || hasPdfHeader(file)

    init {
        if (isPdf) {
            try {
                PDFBoxResourceLoader.init(context.applicationContext ?: context)
                val doc = PDDocument.load(file)
                document = doc
                renderer = PDFRenderer(doc)
            } catch (e: Exception) {
                // An unreadable PDF opens as one empty page (renderPage gives null).
                Log.w(TAG, "Cannot open PDF ${file.name}", e)
            }
        }
    }

    /** At least 1; an image, or a PDF that can't be read, is one page. */
    val pageCount: Int = document?.numberOfPages?.coerceAtLeast(1) ?: 1

    /**
     * Renders page pageNumber (1-based) into a new mutable ARGB_8888 bitmap; null when the page
     * does not exist or the file can't be read.
     */
    fun renderPage(pageNumber: Int): Bitmap? = synchronized(lock) {
        if (pageNumber !in 1..pageCount) return null
        try {
            if (isPdf) {
                val doc = document ?: return null
                val r = renderer ?: return null
                val bmp = r.renderImage(pageNumber - 1, pageScale(doc, pageNumber - 1))
                if (bmp.config == Bitmap.Config.ARGB_8888 && bmp.isMutable) bmp
                else bmp.copy(Bitmap.Config.ARGB_8888, true).also { bmp.recycle() }
            } else {
                decodeImage()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Cannot render page $pageNumber of ${file.name}", e)
            null
        } catch (e: OutOfMemoryError) {
            Log.w(TAG, "Out of memory rendering page $pageNumber of ${file.name}", e)
            null
        }
    }

    /**
     * The text runs of a PDF page, one per run the stripper reports (a line, or a part of it
     * that a wide gap separates), in renderPage's pixels: (x, y) is the start of the run's
     * baseline, width runs along the text, fontHeight up from the baseline, angleRad turns the
     * run clockwise on the page. Empty for an image or when the page has no text.
     */
    fun extractTextItems(pageNumber: Int): List<PdfTextItem> = synchronized(lock) {
        val doc = document ?: return emptyList()
        if (pageNumber !in 1..pageCount) return emptyList()
        try {
            val page = doc.getPage(pageNumber - 1)
            val crop = page.cropBox
            val collector = TextRunCollector(
                scale = pageScale(doc, pageNumber - 1),
                pageW = crop.width,
                pageH = crop.height,
                rotation = ((page.rotation % 360) + 360) % 360
            )
            collector.setSortByPosition(true)
            collector.setStartPage(pageNumber)
            collector.setEndPage(pageNumber)
            collector.getText(doc)
            collector.items
        } catch (e: Exception) {
            Log.w(TAG, "Cannot read the text of page $pageNumber of ${file.name}", e)
            emptyList()
        }
    }

    /**
     * Looks at the rendered page around item: bgColor is the most common colour just outside the
     * text box, textColor the most common colour inside it that differs from the background.
     * When lines of another colour enclose the text on all four sides, hasBorder is true and the
     * box offsets (relative to item.x/item.y, like CellProperties) are those lines; otherwise
     * the box is the text box with a small margin. Null when the text lies outside the bitmap.
     */
    fun detectCellProperties(bitmap: Bitmap, item: PdfTextItem): CellProperties? {
        val w = bitmap.width
        val h = bitmap.height
        val fh = item.fontHeight.coerceAtLeast(4f)
        val cosA = cos(item.angleRad).toFloat()
        val sinA = sin(item.angleRad).toFloat()
        // Corners of the text box: along the text by width, up (local -y) by fontHeight.
        val xs = floatArrayOf(0f, item.width, item.width, 0f)
        val ys = floatArrayOf(0f, 0f, -fh, -fh)
        val wx = FloatArray(4) { item.x + cosA * xs[it] - sinA * ys[it] }
        val wy = FloatArray(4) { item.y + sinA * xs[it] + cosA * ys[it] }
        val left = floor(wx.min()).toInt()
        val right = ceil(wx.max()).toInt()
        val top = floor(wy.min()).toInt()
        val bottom = ceil(wy.max()).toInt()
        if (right < 0 || bottom < 0 || left >= w || top >= h) return null

        fun px(x: Int, y: Int): Int = opaque(bitmap.getPixel(x.coerceIn(0, w - 1), y.coerceIn(0, h - 1)))

        // Background: the ring just outside the box.
        val margin = max(2, (fh * 0.25f).roundToInt())
        val ring = HashMap<Int, Int>()
        for (x in (left - margin)..(right + margin)) {
            ring.add(px(x, top - margin)); ring.add(px(x, bottom + margin))
        }
        for (y in (top - margin)..(bottom + margin)) {
            ring.add(px(left - margin, y)); ring.add(px(right + margin, y))
        }
        val bg = ring.maxByOrNull { it.value }?.key ?: Color.WHITE

        // Text: the most common colour inside the box that is clearly not the background.
        val inside = HashMap<Int, Int>()
        for (y in max(top, 0)..min(bottom, h - 1)) {
            for (x in max(left, 0)..min(right, w - 1)) {
                val c = opaque(bitmap.getPixel(x, y))
                if (colorDistance(c, bg) > 96) inside.add(c)
            }
        }
        val textColor = inside.maxByOrNull { it.value }?.key

        val props = CellProperties(
            bgColor = hex(bg),
            textColor = textColor?.let { hex(it) } ?: CellProperties().textColor,
            hasBorder = false,
            boxLeft = -margin.toFloat(),
            boxRight = item.width + margin,
            boxTop = -fh - margin,
            boxBottom = margin.toFloat()
        )
        // Borders are looked for around level text only.
        if (item.angleDeg % 360 != 0) return props

        // A border line is a row (column) that differs from the background over 90% of the text
        // box's span widened by the margin, searched outwards from the box.
        fun rowIsLine(y: Int): Boolean {
            if (y !in 0 until h) return false
            val x0 = left - margin; val x1 = right + margin
            val hits = (x0..x1).count { colorDistance(px(it, y), bg) > 96 }
            return hits >= (x1 - x0 + 1) * 0.9f
        }
        fun colIsLine(x: Int): Boolean {
            if (x !in 0 until w) return false
            val y0 = top - margin; val y1 = bottom + margin
            val hits = (y0..y1).count { colorDistance(px(x, it), bg) > 96 }
            return hits >= (y1 - y0 + 1) * 0.9f
        }
        // A cell may be much wider than its text, so the sideways search reaches further.
        val reachY = (fh * 4f).roundToInt().coerceAtLeast(8)
        val reachX = (fh * 12f + item.width).roundToInt()
        val lineTop = (top - 1 downTo top - reachY).firstOrNull { rowIsLine(it) }
        val lineBottom = (bottom + 1..bottom + reachY).firstOrNull { rowIsLine(it) }
        val lineLeft = (left - 1 downTo left - reachX).firstOrNull { colIsLine(it) }
        val lineRight = (right + 1..right + reachX).firstOrNull { colIsLine(it) }
        if (lineTop == null || lineBottom == null || lineLeft == null || lineRight == null) return props

        // The border's thickness and colour are read from the top line: its colour is the one
        // that differs most from the background (its edges are blended with it).
        var thickness = 1
        while (thickness < reachY && rowIsLine(lineTop - thickness)) thickness++
        val midX = (left + right) / 2
        val borderColor = (0 until thickness).map { px(midX, lineTop - it) }.maxBy { colorDistance(it, bg) }
        return props.copy(
            hasBorder = true,
            borderColor = hex(borderColor),
            borderWidth = thickness.toFloat(),
            boxLeft = lineLeft - item.x,
            boxRight = lineRight - item.x,
            boxTop = lineTop - item.y,
            boxBottom = lineBottom - item.y
        )
    }

    override fun close() {
        synchronized(lock) {
            runCatching { document?.close() }
            document = null
            renderer = null
        }
    }

    private fun decodeImage(): Bitmap? {
        if (!file.isFile) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val longSide = max(bounds.outWidth, bounds.outHeight)
        // Halve while decoding until the image is at most twice the limit, then scale exactly.
        var sample = 1
        while (longSide > 0 && longSide / (sample * 2) >= MAX_PAGE_PX) sample *= 2
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        var bmp = BitmapFactory.decodeFile(file.absolutePath, opts) ?: return null
        val side = max(bmp.width, bmp.height)
        if (side > MAX_PAGE_PX) {
            val f = MAX_PAGE_PX.toFloat() / side
            val scaled = Bitmap.createScaledBitmap(
                bmp, (bmp.width * f).roundToInt().coerceAtLeast(1), (bmp.height * f).roundToInt().coerceAtLeast(1), true
            )
            if (scaled !== bmp) bmp.recycle()
            bmp = scaled
        }
        if (bmp.config == Bitmap.Config.ARGB_8888 && bmp.isMutable) return bmp
        return bmp.copy(Bitmap.Config.ARGB_8888, true).also { bmp.recycle() }
    }

    /**
     * Collects one PdfTextItem per writeString call. Positions are taken from each glyph's text
     * matrix (unrotated page space, points, y up from the crop box's lower left) and turned into
     * renderPage's pixels: y flipped, the page's /Rotate applied clockwise, times scale.
     */
    private class TextRunCollector(
        private val scale: Float,
        private val pageW: Float,
        private val pageH: Float,
        private val rotation: Int
    ) : PDFTextStripper() {
        val items = mutableListOf<PdfTextItem>()

        override fun writeString(text: String?, textPositions: MutableList<TextPosition>?) {
            val str = text?.trim() ?: return
            val positions = textPositions?.filter { !it.unicode.isNullOrBlank() } ?: return
            if (str.isEmpty() || positions.isEmpty()) return
            val first = positions.first()
            val last = positions.last()
            val m = first.textMatrix
            val ux = m.translateX
            val uy = m.translateY
            // Direction of the text in page space (y up).
            val len = hypot(m.scaleX, m.shearY).takeIf { it > 1e-6f } ?: 1f
            val dx = m.scaleX / len
            val dy = m.shearY / len
            val runLength = ((last.endX - ux) * dx + (last.endY - uy) * dy)
                .takeIf { it > 0f } ?: positions.sumOf { it.widthDirAdj.toDouble() }.toFloat()
            // Display direction: y flipped, then turned clockwise by the page rotation.
            val (vx, vy) = rotateVec(dx, -dy)
            val angleRad = atan2(vy.toDouble(), vx.toDouble()) + 0.0 // no -0.0
            val angleDeg = ((Math.toDegrees(angleRad).roundToInt() % 360) + 360) % 360
            val (px, py) = toDisplay(ux, uy)

            val sizeUnits = first.yScale.takeIf { it > 0f } ?: first.fontSizeInPt
            val fontSizePx = (sizeUnits * scale).roundToInt().coerceAtLeast(1)
            val heightPx = (positions.maxOf { it.heightDir } * scale)
                .takeIf { it >= 1f } ?: (fontSizePx * 0.7f)
            val fontName = first.font?.name.orEmpty()
            items.add(
                PdfTextItem(
                    str = str,
                    x = px * scale,
                    y = py * scale,
                    width = runLength * scale,
                    fontSize = fontSizePx,
                    fontHeight = heightPx,
                    fontWeight = if (fontName.contains("Bold", ignoreCase = true)) "bold" else "normal",
                    angleRad = angleRad,
                    angleDeg = angleDeg,
                    layout = "horizontal"
                )
            )
        }

        private fun toDisplay(x: Float, y: Float): Pair<Float, Float> = when (rotation) {
            90 -> y to x
            180 -> (pageW - x) to y
            270 -> (pageH - y) to (pageW - x)
            else -> x to (pageH - y)
        }

        private fun rotateVec(x: Float, y: Float): Pair<Float, Float> = when (rotation) {
            90 -> -y to x
            180 -> -x to -y
            270 -> y to -x
            else -> x to y
        }
    }

    companion object {
        private const val TAG = "BlueprintPdfEngine"

        /** Pixels per PDF point. */
        const val RENDER_SCALE = 2f

        /** The longer side of a page never passes this many pixels. */
        const val MAX_PAGE_PX = 4096

        /** Side of a pin marker at scale 1, in page pixels. */
        const val PIN_SIZE = 36f

        /** How far the marker's centre sits above the pin's point, at scale 1. */
        const val PIN_LIFT = 6f

        /** Side of a photo thumbnail at scale 1, in page pixels. */
        const val PHOTO_SIZE = 96f

        /** Space between a text and its box (border and fill), in page pixels. */
        const val TEXT_PADDING = 4f

        private fun pageScale(doc: PDDocument, pageIndex: Int): Float {
            val page = doc.getPage(pageIndex)
            val longSide = max(page.cropBox.width, page.cropBox.height)
            return if (longSide <= 0f) RENDER_SCALE else min(RENDER_SCALE, MAX_PAGE_PX / longSide)
        }

        private fun hasPdfHeader(file: File): Boolean = runCatching {
            file.inputStream().use { s ->
                val head = ByteArray(4)
                s.read(head) == 4 && String(head, Charsets.US_ASCII) == "%PDF"
            }
        }.getOrDefault(false)

        private fun HashMap<Int, Int>.add(c: Int) { this[c] = (this[c] ?: 0) + 1 }

        /** The colour over white, fully opaque. */
        private fun opaque(c: Int): Int {
            val a = Color.alpha(c)
            if (a == 255) return c
            fun ch(v: Int) = (v * a + 255 * (255 - a)) / 255
            return Color.rgb(ch(Color.red(c)), ch(Color.green(c)), ch(Color.blue(c)))
        }

        private fun colorDistance(a: Int, b: Int): Int =
            abs(Color.red(a) - Color.red(b)) + abs(Color.green(a) - Color.green(b)) + abs(Color.blue(a) - Color.blue(b))

        private fun hex(c: Int): String = String.format("#%02x%02x%02x", Color.red(c), Color.green(c), Color.blue(c))

        /**
         * A pin is a square marker of PIN_SIZE * scale, centred PIN_LIFT * scale above (x, y):
         * the icon is drawn centred in this box. The box is unrotated; the pin turns about (x, y).
         */
        fun computePinWorldBounds(pin: PinAnnotation): RectF {
            val s = if (pin.scale > 0.1f) pin.scale else 1f
            val half = PIN_SIZE * s / 2f
            val cy = pin.y - PIN_LIFT * s
            return RectF(pin.x - half, cy - half, pin.x + half, cy + half)
        }

        /**
         * A text's box, unrotated (the text turns about (x, y) when it is a PDF replacement, else
         * about the box centre). (x, y) is the left end of the first line's baseline. Each line is
         * 1.2 * fontSize high, fontSize above its baseline and 0.2 * fontSize below; lines follow
         * each other down. A character is taken as 0.6 * fontSize wide. A "column" layout stacks
         * the characters one per line, each fontSize wide. A PDF replacement is at least as wide
         * as the text it replaces (origWidth). TEXT_PADDING surrounds it all.
         */
        fun computeTextWorldBounds(text: TextAnnotation): RectF {
            val fs = text.fontSize.coerceAtLeast(1).toFloat()
            val lineH = 1.2f * fs
            val width: Float
            val lines: Int
            if (text.layout == "column") {
                lines = text.text.replace("\n", "").length.coerceAtLeast(1)
                width = fs
            } else {
                val rows = text.text.split("\n")
                lines = rows.size
                val longest = rows.maxOf { it.length }.coerceAtLeast(1)
                width = longest * 0.6f * fs
            }
            val w = if (text.isPdfReplacement) max(width, text.origWidth) else width
            val top = text.y - fs
            return RectF(
                text.x - TEXT_PADDING,
                top - TEXT_PADDING,
                text.x + w + TEXT_PADDING,
                top + lines * lineH + TEXT_PADDING
            )
        }

        /**
         * A photo is a square thumbnail of PHOTO_SIZE * scale centred on (x, y), unrotated; it
         * turns about (x, y).
         */
        fun computePhotoWorldBounds(photo: PhotoAnnotation): RectF {
            val s = if (photo.scale > 0.1f) photo.scale else 1f
            val half = PHOTO_SIZE * s / 2f
            return RectF(photo.x - half, photo.y - half, photo.x + half, photo.y + half)
        }
    }
}
