/*
 * Tests BlueprintPdfEngine's word extraction and cell detection. The first test writes a two-page
 * PDF with one word per page, renders it, and checks that word positions are in rendered pixels:
 * twice the PDF points, with y counted down from the top. The second paints a bitmap holding a
 * bordered cell and checks the background, text colour, border and box that detectCellProperties
 * reports around a word.
 */
package com.norvaza.app.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvaza.app.model.CellProperties
import com.norvaza.app.model.PdfTextItem
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** What the Edit PDF Text tap rests on: the words' boxes in page pixels, and the cell read around a word. */
@RunWith(AndroidJUnit4::class)
class BlueprintPdfEngineTextTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun textItemsAreTheWordsOfThatPageInRenderedPixels() {
        // PDFBox on Android needs its resources initialised before documents or fonts are used.
        PDFBoxResourceLoader.init(ctx)
        val pdf = File(ctx.cacheDir, "words.pdf")
        PDDocument().use { doc ->
            listOf("KITCHEN" to PDType1Font.HELVETICA, "GARAGE" to PDType1Font.HELVETICA_BOLD).forEach { (word, font) ->
                val page = PDPage().also { doc.addPage(it) }
                PDPageContentStream(doc, page).use { cs ->
                    cs.beginText(); cs.setFont(font, 24f); cs.newLineAtOffset(100f, 700f); cs.showText(word); cs.endText()
                }
            }
            doc.save(pdf)
        }
        BlueprintPdfEngine(ctx, pdf).use { engine ->
            assertEquals(2, engine.pageCount)
            val page = engine.renderPage(1)!!
            // A default PDPage is 612 × 792 points, and the page renders at scale 2.
            assertEquals(612 * 2 to 792 * 2, page.width to page.height)
            // Pages are numbered from 1, so page 1 holds KITCHEN.
            val kitchen = engine.extractTextItems(1).single()
            // Baseline start at (100, 792 − 700) points, twice over; width and size in the same pixels.
            val width = PDType1Font.HELVETICA.getStringWidth("KITCHEN") / 1000f * 24f * 2f
            // x = 100 × 2 = 200, y = (792 − 700) × 2 = 184, size = 24 × 2 = 48.
            assertEquals(listOf("KITCHEN", 200f, 184f, 48, "normal", 0), listOf(kitchen.str, kitchen.x, kitchen.y, kitchen.fontSize, kitchen.fontWeight, kitchen.angleDeg))
            // Font widths are in thousandths of the font size, and the check allows 1 px of
            // tolerance.
            assertEquals(width, kitchen.width, 1f)
            assertEquals(listOf("GARAGE" to "bold"), engine.extractTextItems(2).map { it.str to it.fontWeight })
            // Asking for a page past the last one gives an empty list.
            assertEquals(emptyList<PdfTextItem>(), engine.extractTextItems(3))
        }
    }

    @Test
    fun cellAroundAWordGivesItsBackgroundTextColourAndBorder() {
        // A pale yellow cell framed by a 2 px red border (x 20..180, y 20..80), a blue word inside it.
        val (w, h) = 200 to 100
        val yellow = Color.rgb(0xfe, 0xf0, 0x8a); val red = Color.rgb(0xcc, 0, 0); val blue = Color.rgb(0, 0, 0xcc)
        val px = IntArray(w * h) { i ->
            val x = i % w; val y = i / w
            // The frame is two pixels thick and the ranges include both ends, so the inner edges
            // are x 21 and 179 and y 21 and 79.
            val onFrame = (x in 20..180 && (y in 20..21 || y in 79..80)) || (y in 20..80 && (x in 20..21 || x in 179..180))
            when {
                onFrame -> red
                // This block is the word's own box: x 60..120, and y from 58 − 16 = 42 up to the
                // baseline at 58.
                x in 60..120 && y in 42..58 -> blue
                else -> yellow
            }
        }
        // The copy makes the bitmap mutable, which setPixel below needs.
        val bmp = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true)
        val engine = BlueprintPdfEngine(ctx, File(ctx.cacheDir, "none.png"))
        val word = PdfTextItem("WORD", x = 60f, y = 58f, width = 60f, fontSize = 16, fontHeight = 16f)
        // Left and right are measured from the word's x (21 − 60 = −39, 179 − 60 = 119), top and
        // bottom from its baseline (21 − 58 = −37, 79 − 58 = 21).
        assertEquals(
            CellProperties("#fef08a", "#0000cc", true, "#cc0000", 2f, boxLeft = -39f, boxRight = 119f, boxTop = -37f, boxBottom = 21f),
            engine.detectCellProperties(bmp, word)
        )
        // Without the frame's right side there is no border: the box is the word's, with a margin.
        for (y in 0 until h) for (x in 179..180) bmp.setPixel(x, y, yellow)
        // Here the box is the word's own extent widened by 4 px on every side: −4 to 60 + 4, and
        // −(16 + 4) to 4.
        assertEquals(
            CellProperties("#fef08a", "#0000cc", false, boxLeft = -4f, boxRight = 64f, boxTop = -20f, boxBottom = 4f),
            engine.detectCellProperties(bmp, word)
        )
        // A word at x 300 lies outside the 200 px bitmap, so no cell is found.
        assertNull(engine.detectCellProperties(bmp, word.copy(x = 300f)))
    }
}
