package com.norvaza.app

import android.content.Context
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvaza.app.model.AnnotationsEnvelope
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.PdfTextItem
import com.norvaza.app.pdf.BlueprintPdfEngine
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Editor jobs on an imported PDF (open, edit PDF text, save), from MainActivity. */
@RunWith(AndroidJUnit4::class)
class PdfEditorJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    private val vm get() = rule.activity.viewModel

    /** A two-page PDF (KITCHEN on page 1, GARAGE on page 2) imported as the picker's file would be. */
    private fun importTwoPagePdf(): DrawingRecord {
        PDFBoxResourceLoader.init(ctx)
        val pdf = File(ctx.cacheDir, "ground_floor.pdf")
        PDDocument().use { doc ->
            listOf("KITCHEN", "GARAGE").forEach { word ->
                val page = PDPage().also { doc.addPage(it) }
                PDPageContentStream(doc, page).use { cs ->
                    cs.beginText(); cs.setFont(PDType1Font.HELVETICA, 24f); cs.newLineAtOffset(100f, 700f)
                    cs.showText(word); cs.endText()
                }
            }
            doc.save(pdf)
        }
        val record = runBlocking {
            vm.localStore.importLocalUriToPhone(Uri.fromFile(pdf), null, -1, "My Local Blueprints", "Me")
        }.getOrThrow()
        rule.runOnUiThread { vm.replaceDrawingInList(record) }
        return record
    }

    private fun open(record: DrawingRecord) {
        rule.runOnUiThread { vm.openDrawing(record) }
        rule.waitFor("the editor") { vm.activeEditingDrawing != null }
        rule.onNodeWithContentDescription("Drawing canvas").assertExists()
    }

    /** Picks Edit PDF Text in the tools bar and taps the middle of [word]'s box on page 1. */
    private fun tapWithEditPdfText(record: DrawingRecord, word: String): PdfTextItem {
        rule.onNodeWithContentDescription("Tools").performClick()
        rule.onNodeWithContentDescription("Edit PDF Text").performClick()
        val (item, bmpW, bmpH) = BlueprintPdfEngine(ctx, File(record.localFilePath!!)).use { e ->
            val b = e.renderPage(1)!!
            Triple(e.extractTextItems(1).single { it.str == word }, b.width, b.height)
        }
        val canvas = rule.onNodeWithContentDescription("Drawing canvas")
        val vp = canvas.fetchSemanticsNode().size
        // The page is fitted into the view (96 %) and centred: page → view is centre + zoom·(p − page centre).
        val zoom = min(vp.width.toFloat() / bmpW, vp.height.toFloat() / bmpH) * 0.96f
        val px = item.x + item.width / 2f
        val py = item.y - item.fontHeight / 2f
        canvas.performTouchInput { click(Offset(vp.width / 2f + (px - bmpW / 2f) * zoom, vp.height / 2f + (py - bmpH / 2f) * zoom)) }
        rule.waitForIdle()
        return item
    }

    @Test
    fun importedPdfOpensOnItsFirstPageOfTwo() {
        open(importTwoPagePdf())
        rule.onNodeWithText("1 / 2").assertExists()
        rule.onNodeWithContentDescription("Previous page").assertExists()
    }

    @Test
    fun tapOnAPdfWordWithEditPdfTextOpensTheReplaceDialogWithDetectedCell() {
        val record = importTwoPagePdf()
        open(record)
        tapWithEditPdfText(record, "KITCHEN")
        rule.onNodeWithText("✍️ Replace PDF text").assertExists()
        rule.onNodeWithText("Original: KITCHEN").assertExists()
        // The cell was read from the rendered page (no page gives the default "Border on"); in
        // LEGACY mode the page is blank, so no border is found around the word.
        rule.onNodeWithText("▢ Border off").assertExists()
    }

    @Test
    fun appliedReplacementIsSavedAndComesBackWhenTheDrawingIsOpenedAgain() {
        val record = importTwoPagePdf()
        open(record)
        val item = tapWithEditPdfText(record, "KITCHEN")
        rule.onNodeWithText("KITCHEN").performTextReplacement("PANTRY")
        rule.onNodeWithText("Apply").performClick()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitFor("the save") { vm.drawings.single { it.localId == record.localId }.annotationsData?.contains("PANTRY") == true }
        val saved = vm.localStore.getLocalDrawings().single { it.localId == record.localId }
        val text = AnnotationsEnvelope.deserialize(saved.annotationsData).getValue(1).texts.single()
        assertEquals(listOf("PANTRY", item.x, item.y, item.width, true), listOf(text.text, text.x, text.y, text.origWidth, text.isPdfReplacement))

        // Opened again, the text is on the page: a tap on it edits the replacement, not the PDF word.
        open(saved)
        tapWithEditPdfText(saved, "KITCHEN")
        rule.onNodeWithText("Original: PANTRY").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitFor("the dashboard") { vm.activeEditingDrawing == null }
        // Opening and closing without an edit leaves the stored annotations exactly as they were.
        assertTrue(saved.annotationsData == vm.localStore.getLocalDrawings().single { it.localId == record.localId }.annotationsData)
    }
}
