/*
 * Drives MainActivity through Compose test gestures and checks what the editor writes to the local
 * store after each debounced save. A small model of the view (page size, zoom, horizontal pan,
 * rotation and mirror) turns page points into canvas offsets, so taps and drags land on known page
 * points. Tests must keep that model in step with what they press: fit() after opening a page or
 * rotating, and zoom and pan rescaled after a double tap. saved and savedPage advance the main
 * clock, then poll the store until a predicate on the stored record holds. The assertions then
 * compare stored shapes, pins, texts, photos or record fields.
 */
package com.norvaza.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvaza.app.model.AnnotationsEnvelope
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.PageAnnotations
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import java.io.File
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Editor jobs from MainActivity: gestures on the page, tools, dialogs, menu, saving. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w800dp-h1000dp")
class EditorJobsTest {
    /**
     * A fresh MainActivity is launched for each test, on the fixed screen size set by the class's
     * qualifiers.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter, so it is read again on every use; after scenario.recreate() it returns the
     * new activity's view model.
     */
    private val vm get() = rule.activity.viewModel
    private val canvas get() = rule.onNodeWithContentDescription("Drawing canvas")

    // The view as the editor sets it: page size, zoom, pan, rotation and mirror (page → screen is
    // centre + pan + zoom·R(rotation)·M(p − page centre)).
    private var bmpW = 2400f
    private var bmpH = 1700f
    /**
     * Screen pixels per page unit. fit() sets it, and the double-tap test multiplies it.
     */
    private var zoom = 1f
    /**
     * Only a horizontal pan is modelled, so double taps must stay on the canvas's vertical centre,
     * as the rotation test does.
     */
    private var panX = 0f
    /**
     * Degrees, set by the tests in steps of 90 to match presses of "Rotate page".
     */
    private var rotation = 0
    private var mirror = false

    /** The fitted zoom the editor gives a new page or rotation (96 % of the view). */
    private fun fit() {
        // The canvas node's measured size in pixels; the view centre and the fit are both taken
        // from it.
        val vp = canvas.fetchSemanticsNode().size
        val sideways = rotation % 180 != 0
        // A sideways page swaps its width and height. For example, a 2400 × 1700 sheet, unrotated,
        // in an 800 × 1000 canvas gives min(800/2400, 1000/1700) = 0.333, times 0.96 = 0.32.
        zoom = min(vp.width / (if (sideways) bmpH else bmpW), vp.height / (if (sideways) bmpW else bmpH)) * 0.96f
        // A fitted page is centred, so any pan from a previous double tap is dropped.
        panX = 0f
    }

    /**
     * The mirror flips x about the page centre, then the point is rotated and scaled, and the
     * result is offset from the canvas centre. For example, at rotation 90 the page point 10 units
     * right of centre gives dx = 10, dy = 0, so it lands 10·zoom below the centre; with the mirror
     * on, it lands above.
     */
    private fun screen(x: Float, y: Float): Offset {
        val vp = canvas.fetchSemanticsNode().size
        val dx = (x - bmpW / 2f) * (if (mirror) -1 else 1)
        val dy = y - bmpH / 2f
        val r = Math.toRadians(rotation.toDouble())
        return Offset(
            vp.width / 2f + panX + zoom * (dx * cos(r) - dy * sin(r)).toFloat(),
            vp.height / 2f + zoom * (dx * sin(r) + dy * cos(r)).toFloat(),
        )
    }

    private fun tap(x: Float, y: Float) {
        val s = screen(x, y)
        canvas.performTouchInput { click(s) }
        // Waiting for idle lets a dialog or shape opened by the tap appear before the next step
        // looks for it.
        rule.waitForIdle()
    }

    /** One finger through the page points, in small steps. */
    private fun drag(vararg pts: Pair<Float, Float>) {
        val s = pts.map { screen(it.first, it.second) }
        canvas.performTouchInput {
            down(s[0])
            // Each segment is split into six moveTo steps, so the editor gets intermediate move
            // events; the pen test relies on this to store more than two points.
            for (i in 1 until s.size) for (k in 1..6) moveTo(s[i - 1] + (s[i] - s[i - 1]) * (k / 6f))
            up()
        }
        rule.waitForIdle()
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun press(desc: String) = rule.onNodeWithContentDescription(desc).performClick()
    /**
     * The editable node is matched by the label text it shows; performTextReplacement replaces its
     * whole content.
     */
    private fun field(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    /**
     * The Tools panel is opened first, then the tool is pressed by its content description.
     */
    private fun tool(label: String) {
        press("Tools")
        press(label)
    }

    private fun menu(item: String) {
        press("Menu")
        click(item)
    }

    private fun waitForEditor(name: String) {
        // The editor is known to be open once the view model's active drawing has this name; the
        // view model is only fitted after that.
        rule.waitFor("editor of $name") { vm.activeEditingDrawing?.name == name }
        fit()
    }

    /** The dashboard's "New Blank Sheet" (a 2400 × 1700 grid) opened in the editor. */
    private fun newSheet(name: String): DrawingRecord {
        click("📄 New Blank Sheet")
        field("Sheet name", name)
        click("Create Sheet")
        waitForEditor(name)
        // The record cannot be null here, because waitForEditor has just seen it.
        return vm.activeEditingDrawing!!
    }

    /** The stored record of the open drawing once the debounced save has written what [until] wants. */
    private fun saved(until: (DrawingRecord) -> Boolean): DrawingRecord {
        // The local id is taken before waiting, because the stored record is looked up by that id.
        val id = vm.activeEditingDrawing!!.localId
        rule.waitForIdle()
        // Advancing the compose clock by 800 ms lets the delayed save run; waitFor then polls the
        // looper in real time until the write shows.
        rule.mainClock.advanceTimeBy(800)
        var rec: DrawingRecord? = null
        rule.waitFor("the save") {
            // single throws if the store holds no record with this id, or more than one.
            rec = vm.localStore.getLocalDrawings().single { it.localId == id }
            until(rec!!)
        }
        return rec!!
    }

    private fun pages(rec: DrawingRecord) = AnnotationsEnvelope.deserialize(rec.annotationsData)
    /**
     * A page missing from the envelope is read as an empty PageAnnotations, so a predicate such as
     * photos.isEmpty() can still be met.
     */
    private fun savedPage(page: Int = 1, until: (PageAnnotations) -> Boolean): PageAnnotations =
        pages(saved { until(pages(it)[page] ?: PageAnnotations()) })[page] ?: PageAnnotations()

    @Test
    fun pagesRotationMirrorAndDoubleTapZoomAllFollowTheTap() {
        // PDFBox's resource loader must be initialised before a PDDocument is built.
        PDFBoxResourceLoader.init(rule.activity)
        val pdf = File(rule.activity.cacheDir, "two_pages.pdf")
        PDDocument().use { doc ->
            repeat(2) { doc.addPage(PDPage()) }
            doc.save(pdf)
        }
        val record = runBlocking { vm.localStore.importLocalUriToPhone(Uri.fromFile(pdf), null, -1, "My Local Blueprints", "Me") }.getOrThrow()
        // The view model's list and the open drawing are changed on the UI thread.
        rule.runOnUiThread { vm.replaceDrawingInList(record); vm.openDrawing(record) }
        // The model's page size is reset to the rendered PDF page: 612 × 2 = 1224 and 792 × 2 =
        // 1584.
        bmpW = 1224f // a Letter page, 2 px per point
        bmpH = 1584f
        waitForEditor(record.name)
        rule.onNodeWithText("1 / 2").assertExists()
        press("Next page")
        rule.onNodeWithText("2 / 2").assertExists()

        // Turned a quarter and mirrored; then a double tap off-centre zooms 2.2× about that point.
        press("Rotate page")
        // Each press is mirrored in the model by hand, because the model does not read the
        // editor's state.
        rotation = 90
        press("Mirror page")
        mirror = true
        rule.waitForIdle()
        // With rotation 90, the fit uses min(width/1584, height/1224) × 0.96.
        fit()
        // The tap is 40 px right of the canvas centre, on the centre row, so only the horizontal
        // pan changes.
        val at = canvas.fetchSemanticsNode().size.let { Offset(it.width / 2f + 40f, it.height / 2f) }
        canvas.performTouchInput { doubleClick(at) }
        rule.waitForIdle()
        zoom *= 2.2f
        // Zooming about the tapped point keeps it still. It sat 40 px from the centre with pan 0,
        // and after ×2.2 the page offset becomes 88, so the pan is 40 − 88 = −48, which is 40·(1 −
        // 2.2).
        panX = 40f * (1f - 2.2f)

        // A pin tapped on the page lands at the page point under the finger, on page 2.
        tool("Pin")
        // The tap goes through the rotated and mirrored mapping; the pin must come back within 1
        // page unit of (400, 700).
        tap(400f, 700f)
        click("Save pin")
        val pin = savedPage(2) { it.pins.size == 1 }.pins.single()
        assertEquals(400f, pin.x, 1f)
        assertEquals(700f, pin.y, 1f)

        // Back on page 1 (fitted again) its own annotations are shown: a pin there leaves page 2's alone.
        press("Previous page")
        rule.onNodeWithText("1 / 2").assertExists()
        // Only the zoom and pan are refitted; the model keeps the rotation of 90 and the mirror as
        // set. Here only the count of pins is asserted, not their position.
        fit()
        // The Pin tool is still selected from page 2.
        tap(300f, 300f)
        click("Save pin")
        val all = pages(saved { pages(it)[1]?.pins?.size == 1 })
        // Page 1 and page 2 each hold exactly one pin, so the second pin did not overwrite page 2.
        assertEquals(listOf(1, 1), listOf(all.getValue(1).pins.size, all.getValue(2).pins.size))
    }

    @Test
    fun panelColourWidthFillThenSquarePenAndAClosedLineLoopBecomesAPolygon() {
        newSheet("Shapes")
        press("Tools")
        // The Tools panel stays open across these presses, so colour, width, fill and the Square
        // tool are all chosen in one opening.
        press("Colour")
        click("● Blue")
        press("Width")
        click("8 px")
        press("Fill")
        press("Square")
        // The drag's start and end become the rectangle's corners, asserted below.
        drag(300f to 300f, 700f to 600f)
        tool("Pen")
        drag(900f to 300f, 1000f to 400f, 1100f to 300f)
        press("Tools")
        // Continuous line is switched on before Line, so the three drags below, each starting
        // where the last ended, are chained.
        press("Continuous line")
        press("Line")
        drag(300f to 900f, 700f to 900f)
        drag(700f to 900f, 500f to 1250f)
        // The last drag ends at the first drag's start, which closes the loop.
        drag(500f to 1250f, 300f to 900f)

        val shapes = savedPage { p -> p.shapes.any { it.type == "polygon" } }.shapes
        // The three chained lines are stored as a single polygon, after the rectangle and the pen
        // stroke.
        assertEquals(listOf("rect", "pen", "polygon"), shapes.map { it.type })
        val rect = shapes[0]
        // Rounding absorbs the float error of the screen-to-page round trip.
        assertEquals(listOf(300f, 300f, 700f, 600f), listOf(rect.x, rect.y, rect.x2, rect.y2).map { Math.round(it).toFloat() })
        // The chosen colour, the 8 px width and the fill all reach the rectangle.
        assertEquals(listOf("#007aff", 8f, true), listOf(rect.color, rect.lineWidth, rect.fill))
        assertTrue(shapes[1].points!!.size > 2)
        // The polygon has one vertex per corner of the closed triangle.
        assertEquals(3, shapes[2].points!!.size)
        // The colour chosen in the panel still applies after switching tools.
        assertEquals("#007aff", shapes[2].color)
    }

    @Test
    fun selectMovesClonesAndFlipsThenBreakSplitsAndEraserRemoves() {
        newSheet("Lines")
        tool("Line")
        drag(400f to 400f, 800f to 400f)
        drag(400f to 800f, 800f to 800f)

        // Select drags the first line down 100; the clone is added and selected; Flip swaps its ends.
        tool("Select")
        // The drag grabs the first line at its middle and moves it 100 units down, so both of its
        // ends go to y 500.
        drag(600f to 400f, 600f to 500f)
        press("Clone")
        press("Flip line")
        // The clone is appended last, at index 2, after the two drawn lines.
        var shapes = savedPage { it.shapes.size == 3 }.shapes
        assertEquals(listOf(400f, 500f, 800f, 500f), shapes[0].let { listOf(it.x, it.y, it.x2, it.y2) }.map { Math.round(it).toFloat() })
        assertTrue("the clone is flipped", shapes[2].x > shapes[2].x2 && shapes[0].x < shapes[0].x2)

        // Break on the middle of the second line leaves two shorter lines; Eraser removes the first.
        tool("Break")
        // The tap is at the midpoint of the second line, at x 600 on y 800.
        tap(600f, 800f)
        tool("Eraser")
        tap(600f, 500f)
        // The wait asks for three shapes with none at y 500, so the eraser tap must have removed
        // the moved line.
        shapes = savedPage { it.shapes.size == 3 && it.shapes.none { s -> Math.round(s.y) == 500 } }.shapes
        val pieces = shapes.filter { Math.round(it.y) == 800 }
        assertEquals(2, pieces.size)
        // Each piece is shorter than 380 units, below the original length of 400, so the line was
        // really split.
        assertTrue(pieces.all { it.type == "line" && kotlin.math.abs(it.x2 - it.x) < 380f })
    }

    @Test
    fun pinDialogAddsAndEditsAPinAndTextDialogAddsAText() {
        newSheet("Pins")
        tool("Pin")
        tap(600f, 600f)
        // Tapping with the Pin tool opens the pin dialog, shown here by its title.
        rule.onNodeWithText("📍 Standard Pin").assertExists()
        field("Pin name", "Door 1")
        click("Save pin")
        var pin = savedPage { it.pins.size == 1 }.pins.single()
        // baseType stays "Pin", while type takes the name typed into the dialog.
        assertEquals(listOf("Pin", "Door 1", 600, 600), listOf(pin.baseType, pin.type, Math.round(pin.x), Math.round(pin.y)))

        tool("Select")
        // A tap 6 page units above the pin point still selects the pin.
        tap(600f, 594f)
        press("Edit pin")
        field("Pin name", "Door 2")
        click("Save pin")
        // singleOrNull makes the wait fail if the edit added a second pin instead of renaming the
        // first.
        pin = savedPage { it.pins.singleOrNull()?.type == "Door 2" }.pins.single()
        assertEquals("Pin", pin.baseType)

        tool("Text")
        tap(1200f, 900f)
        field("Text", "Mind the step")
        click("Save text")
        val text = savedPage { it.texts.size == 1 }.texts.single()
        assertEquals(listOf("Mind the step", 1200, 900), listOf(text.text, Math.round(text.x), Math.round(text.y)))
    }

    @Test
    fun photoFromThePickerIsSavedViewedAndDeleted() {
        newSheet("Photos")
        val png = File(rule.activity.cacheDir, "wall.png")
        // A blank 40 × 30 PNG is written to the cache to act as the picked file.
        png.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        tool("Photo")
        tap(800f, 800f)
        press("Choose photo")
        val shadow = shadowOf(rule.activity)
        // Robolectric's shadow records the intent the editor started for a result.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // The file's Uri is fed back as the picker's result, which the editor's result callback
        // receives.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        rule.onNodeWithText("Chosen: wall.png").assertExists()
        field("Caption", "Cracked tile")
        click("Save photo")
        val photo = savedPage { it.photos.size == 1 }.photos.single()
        assertEquals("Cracked tile", photo.caption)
        // The stored photo has a local path whose file has the same byte length as the picked PNG.
        assertTrue(File(photo.localPath!!).length() == png.length())

        // Tapping the photo's point again selects the photo and offers the View action.
        tap(800f, 800f)
        press("View photo")
        rule.onNodeWithContentDescription("Photo").assertExists()
        press("Close photo")
        rule.onNodeWithContentDescription("Close photo").assertDoesNotExist()
        // Tapped again, the selected photo cycles its selection mode; the view bar's chip opens the menu.
        press("Photo actions")
        press("Delete photo")
        // The wait passes only once the stored page holds no photos.
        savedPage { it.photos.isEmpty() }
    }

    @Test
    fun calibrationSetsTheScaleAndALaterRulerCountsMetres() {
        newSheet("Scaled")
        menu("📏 Calibrate scale")
        // The measured line is 800 page units long.
        drag(400f to 800f, 1200f to 800f)
        field("Length in metres", "4")
        click("Set scale")
        val rec = saved { it.scaleRatio != null }
        // 800 units for 4 metres gives 200 units per metre, with a tolerance of 0.5.
        assertEquals(200.0, rec.scaleRatio!!, 0.5)
        // The stored envelope is empty: the calibration line is not kept as a shape.
        assertTrue("the calibration ruler is not kept", pages(rec).isEmpty())

        press("Tools")
        press("Continuous line")
        press("Ruler")
        drag(400f to 1000f, 800f to 1000f)
        // The ruler is 400 units long, and 400 / 200 = 2.00 m.
        rule.onNodeWithText("Σ 2.00 m").assertExists()
        assertEquals("ruler", savedPage { it.shapes.size == 1 }.shapes.single().type)
    }

    @Test
    fun historyHighlightsSaveAsCopyOpenAnotherNewSheetAndClose() {
        val original = newSheet("Ground floor")
        tool("Pin")
        tap(600f, 600f)
        click("Save pin")
        savedPage { it.pins.size == 1 }

        menu("🕘 History")
        // Clicking a history entry marks it with ★ in place of 👤.
        click("👤 Me · 1")
        rule.onNodeWithText("★ Me · 1").assertExists()
        press("Close history")

        menu("💾 Save as new copy")
        field("New drawing name", "Ground floor v2")
        click("Save copy")
        waitForEditor("Ground floor v2")
        // The copy is looked up in the view model's list by its new name, and it carries the pin.
        val copy = vm.drawings.single { it.name == "Ground floor v2" }
        assertEquals(1, pages(copy).getValue(1).pins.size)

        menu("📂 Open another drawing")
        // onNodeWithText matches the whole text, so this picks the original and not "Ground floor
        // v2".
        click("📄 Ground floor")
        waitForEditor("Ground floor")
        // The same local id shows the stored original was reopened, not a new record.
        assertEquals(original.localId, vm.activeEditingDrawing!!.localId)

        menu("📄 New blank sheet")
        field("Sheet name", "Level 2")
        // This menu dialog's button is "Create", not the dashboard's "Create Sheet".
        click("Create")
        waitForEditor("Level 2")

        menu("✖ Close")
        rule.waitFor("the dashboard") { vm.activeEditingDrawing == null }
        // The dashboard is recognised by its title text.
        rule.onNodeWithText("📐 BluePrint").assertExists()
    }

    @Test
    fun editsOutliveATurnedPhoneAndAReadOnlyOriginalIsNeverSaved() {
        // Turning the phone re-creates the activity: the editor reopens with the saved text, and the
        // next save keeps both texts.
        newSheet("Gate plan")
        tool("Text")
        tap(600f, 600f)
        field("Text", "Gate A")
        click("Save text")
        savedPage { it.texts.size == 1 }
        // Recreating the activity rebuilds the UI; the vm getter then reads the new activity's
        // view model.
        rule.activityRule.scenario.recreate()
        waitForEditor("Gate plan")
        tool("Text")
        tap(1200f, 900f)
        field("Text", "Gate B")
        click("Save text")
        // The text saved before recreate() comes first, ahead of the text added after it.
        assertEquals(listOf("Gate A", "Gate B"), savedPage { it.texts.size == 2 }.texts.map { it.text })

        val name = "Site plan (Original - Read Only)"
        // The sheet is made in the first project whose id is below zero, and given the read-only
        // suffix in its name.
        rule.runOnUiThread { vm.createBlankSheet(vm.projects.first { it.id < 0 }, name) }
        waitForEditor(name)
        // A snapshot of the stored record is taken before any gesture, for the equality check at
        // the end.
        val before = vm.localStore.getLocalDrawings().single { it.name == name }
        // There are no Tools or Undo controls for this drawing, so the tap, drag and rotate below
        // try to change it without them.
        rule.onNodeWithContentDescription("Tools").assertDoesNotExist()
        rule.onNodeWithContentDescription("Undo").assertDoesNotExist()
        tap(1200f, 850f)
        drag(1000f to 850f, 1300f to 900f)
        press("Rotate page")
        rule.waitForIdle()
        // The clock is advanced as far as in saved(), so any pending save would have run.
        rule.mainClock.advanceTimeBy(800)
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitFor("the dashboard") { vm.activeEditingDrawing == null }
        // The whole stored record must equal the snapshot taken before the gestures.
        assertEquals(before, vm.localStore.getLocalDrawings().single { it.name == name })
    }
}
