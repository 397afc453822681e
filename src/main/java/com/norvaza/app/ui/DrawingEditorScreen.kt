/*
 * Builds the Compose editor for one drawing and paints its current page, with annotations, onto an
 * Android canvas. DrawingEditorScreen opens a BlueprintPdfEngine and an EditorSessionState for the
 * record. EditorContent then renders pages, fits the zoom, loads PDF text for the text tool, and
 * saves after a pause and on leaving; it also lays out the header, the bars, the page canvas and
 * the dialogs. Many edits end by bumping the shared redrawTrigger, which repaints the canvas and
 * restarts the autosave delay. Painting runs drawEditorFrame → applyPageTransform →
 * drawPageContent → drawPageAnnotations and the per-kind draw functions, with selection overlays
 * last, all in page units.
 */
package com.norvaza.app.ui

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import com.norvaza.app.model.AnnotationsEnvelope
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.DrawingTool
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.PhotoAnnotation
import com.norvaza.app.model.PinAnnotation
import com.norvaza.app.model.PinCatalog
import com.norvaza.app.model.SelectionManipMode
import com.norvaza.app.model.ShapeAnnotation
import com.norvaza.app.model.TextAnnotation
import com.norvaza.app.pdf.BlueprintPdfEngine
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Dark backgrounds: EditorPanel sits behind the view bar, the tools panel and the tools bar;
 * EditorChipBg sits behind any EditorChip that is not active.
 */
internal val EditorPanel = Color(0xFF18181B)
internal val EditorChipBg = Color(0xFF27272A)

/** Photo thumbnails by local path, decoded once per editor session (null: unreadable). */
internal typealias PhotoThumbCache = MutableMap<String, Bitmap?>

/**
 * The drawing editor: the page with its annotations, the header, the view and tool bars and the
 * editor dialogs. A read-only drawing is shown with the pan tool only and is never saved.
 */
@Composable
fun DrawingEditorScreen(record: DrawingRecord, viewModel: DrawingsViewModel) {
    // Keying on the record's localId means a switch to another record drops every remembered value
    // below. The old engine is closed and the old session's save-on-dispose runs before a new
    // engine and state are built.
    key(record.localId) {
        val context = LocalContext.current
        // The engine reads localFilePath when it is set and originalPath otherwise; remember keeps
        // one engine for as long as this record is shown.
        val engine = remember { BlueprintPdfEngine(context, File(record.localFilePath ?: record.originalPath)) }
        DisposableEffect(engine) { onDispose { engine.close() } }
        // The session state starts from the record's deserialized annotations and its scale ratio.
        // It also gets the cloud provider's base URL and the record's name with " (Copy)"
        // appended.
        val state = remember {
            EditorSessionState(
                engine,
                viewModel.cloudProvider.cloudBaseUrl,
                AnnotationsEnvelope.deserialize(record.annotationsData),
                record.scaleRatio,
                record.name + " (Copy)"
            ).apply {
                // At least one page is kept even if the engine reports 0, so goToPage's
                // 1..totalPages range and the page counter stay valid.
                totalPages = engine.pageCount.coerceAtLeast(1)
                // The active page starts from a deepCopy of its stored annotations, or from an
                // empty PageAnnotations when the map has no entry for currentPage.
                activePageAnnotations = allPagesAnnotations[currentPage]?.deepCopy() ?: PageAnnotations()
            }
        }
        EditorContent(record, viewModel, engine, state)
    }
}

@Composable
private fun EditorContent(record: DrawingRecord, viewModel: DrawingsViewModel, engine: BlueprintPdfEngine, state: EditorSessionState) {
    // This scope is bound to the composition and cancelled with the editor. It goes to the gesture
    // handler, the header and the dialogs, while saves use the view model's scope instead.
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val readOnly = record.isReadOnlyOriginal
    // The thumbnail cache lives only as long as this composition and is shared by the canvas
    // painter and the dialogs.
    val thumbs: PhotoThumbCache = remember { mutableMapOf() }
    // Every page holding annotations, the active page's latest state included (empty pages are left out).
    fun collectPages(): Map<Int, PageAnnotations> =
        (state.allPagesAnnotations + (state.currentPage to state.activePageAnnotations.deepCopy())).filterValues { p ->
            p.pins.isNotEmpty() || p.texts.isNotEmpty() || p.photos.isNotEmpty() || p.shapes.isNotEmpty()
        }
    // What was last written, so a redraw without a change saves nothing.
    val lastSaved = remember { mutableStateOf(AnnotationsEnvelope.serialize(collectPages()) to state.scaleRatio) }

    // Writes only for an editable drawing, and only when the serialized pages or the scale ratio
    // differ from lastSaved. lastSaved was seeded when the editor opened, so opening and closing
    // without edits writes nothing.
    fun saveIfChanged() {
        if (readOnly) return
        // The active page is stored first, then every page is written.
        state.allPagesAnnotations[state.currentPage] = state.activePageAnnotations.deepCopy()
        val pages = collectPages()
        val now = AnnotationsEnvelope.serialize(pages) to state.scaleRatio
        // The pairs compare by value, so a changed scaleRatio with identical annotations still
        // counts as a change and is saved.
        if (now == lastSaved.value) return
        // lastSaved is set before the save starts, so a second call with the same content returns
        // early instead of launching another save.
        lastSaved.value = now
        // The view model's scope outlives the editor, so a save started on leaving still finishes.
        viewModel.viewModelScope.launch { viewModel.saveEditorAnnotations(record, pages, state.scaleRatio) }
    }

    // Page change: render the page (the annotations were swapped by goToPage).
    LaunchedEffect(state.currentPage) {
        // Keyed on currentPage, so each page change renders that page into bgBitmap.
        state.bgBitmap = engine.renderPage(state.currentPage)
        // The bump repaints the canvas with the new bitmap and also restarts the autosave wait.
        state.redrawTrigger++
    }
    // The fitted scale follows the page, the view size and the rotation; a new page or rotation
    // also shows the whole page again (a mere change of the view's size keeps zoom and pan).
    val fittedFor = remember { Ref.ObjectRef<Any?>() }
    // Runs when the bitmap, the viewport size or the rotation changes, and does nothing until both
    // a bitmap and a non-empty viewport exist.
    LaunchedEffect(state.bgBitmap, state.viewportSize, state.rotationAngle) {
        val bmp = state.bgBitmap
        val vp = state.viewportSize
        if (bmp != null && vp.width > 0 && vp.height > 0) {
            // At 90° or 270° the page lies on its side, so its width and height swap places when
            // fitting.
            val sideways = state.rotationAngle % 180 != 0
            val bw = (if (sideways) bmp.height else bmp.width).toFloat()
            val bh = (if (sideways) bmp.width else bmp.height).toFloat()
            // Fits the whole page with a 4% margin. A 2000×1000 bitmap in a 1000×800 view gives
            // min(0.5, 0.8)·0.96 = 0.48; turned 90° it is 1000×2000 and gives min(1.0, 0.4)·0.96 =
            // 0.384.
            val fit = min(vp.width / bw, vp.height / bh) * 0.96f
            state.initialFitScale = fit
            // The key pairs the bitmap object with the rotation. A new render or a new angle
            // resets the zoom to the fit and centres the page, while a viewport change only
            // updates initialFitScale. fittedFor is a plain Ref, so writing it causes no
            // recomposition.
            val key = bmp to state.rotationAngle
            if (fittedFor.element != key) {
                fittedFor.element = key
                state.zoomScale = fit
                state.panOffsetX = 0f
                state.panOffsetY = 0f
            }
        }
    }
    // The page's PDF text is read once per page, when the Edit PDF Text tool needs it.
    LaunchedEffect(state.activeTool, state.currentPage) {
        // pdfTextLoadedForPage keeps the items extracted for the current page, so leaving the tool
        // and picking it again on the same page extracts nothing new.
        if (state.activeTool == DrawingTool.EDIT_PDF_TEXT && state.pdfTextLoadedForPage != state.currentPage) {
            state.currentPdfTextItems = engine.extractTextItems(state.currentPage)
            state.pdfTextLoadedForPage = state.currentPage
        }
    }
    // A read-only original is forced onto the pan tool whenever this effect runs with readOnly
    // set.
    LaunchedEffect(readOnly) {
        if (readOnly) state.activeTool = DrawingTool.PAN
    }
    // Committed edits are saved shortly after the last change.
    LaunchedEffect(state.redrawTrigger, state.scaleRatio) {
        // The effect restarts on every trigger bump or ratio change, cancelling the pending delay.
        // A burst of edits therefore saves once, 700 ms after the last of them.
        delay(700)
        // No save happens while a shape is still being drawn; a later trigger bump or the save on
        // dispose picks the change up.
        if (state.inProgressShape == null) saveIfChanged()
    }
    // Leaving the editor, or switching records through the key above, runs one last save; the
    // write still completes because it is launched in viewModelScope.
    DisposableEffect(Unit) { onDispose { saveIfChanged() } }

    // Tap time and position live in plain Refs shared with the gesture handler, so updating them
    // never triggers a recomposition.
    val lastTapTimeMs = remember { Ref.LongRef() }
    val lastTapScreenPt = remember { Ref.ObjectRef<Offset>().apply { element = Offset.Zero } }
    // The handler is remembered once and used as the pointerInput key, so the gesture loop is not
    // restarted on recomposition.
    val gestureHandler = remember {
        DrawingGestureHandler(state, viewModel, scope, lastTapTimeMs, lastTapScreenPt, haptic)
    }
    // A picked image is stored in pendingPhotoUri; a cancelled pick returns null and changes
    // nothing.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) state.pendingPhotoUri = uri
    }

    val configuration = LocalConfiguration.current
    // Compact landscape means a landscape screen less than 500 dp high; only the header receives
    // this flag.
    val isCompactLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && configuration.screenHeightDp < 500

    Column(modifier = Modifier.fillMaxSize().background(HubBgDark)) {
        // DrawingHeaderContent returns a composable lambda, which the trailing () invokes here
        // inside the Column.
        DrawingHeaderContent(isCompactLandscape, state, record, viewModel, scope, engine)()
        EditorViewBar(state, readOnly)
        // weight(1f) gives the page area all the height left between the bars, and clipToBounds
        // keeps a zoomed or panned page from painting over them.
        Box(modifier = Modifier.weight(1f).fillMaxWidth().clipToBounds()) {
            // The page view; the panels below lie over it as siblings, so their own taps never
            // reach the gesture handler.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF1F2937))
                    .onSizeChanged { state.viewportSize = it }
                    .pointerInput(gestureHandler) { awaitEachGesture(gestureHandler) },
            ) {
                // The Canvas fills the page area. onSizeChanged on its parent feeds viewportSize
                // both to the fit effect and to drawEditorFrame's centre point.
                Canvas(modifier = Modifier.fillMaxSize().semantics { contentDescription = "Drawing canvas" }) {
                    // Reading the trigger makes every committed change redraw the page.
                    state.redrawTrigger
                    // 56 dp is converted to pixels for the current density here, because
                    // drawEditorFrame works in raw pixels.
                    val loupeRadius = 56.dp.toPx()
                    // drawIntoCanvas hands over the Android canvas, so all painting below uses
                    // android.graphics Paint and Path.
                    drawIntoCanvas { drawEditorFrame(it.nativeCanvas, state, thumbs, loupeRadius) }
                }
            }
            // The tools panel is never shown for a read-only drawing, whatever showBottomToolsMenu
            // holds.
            if (!readOnly && state.showBottomToolsMenu) {
                EditorToolsPanel(state, Modifier.align(Alignment.BottomCenter))
            }
            // While calibrating, a banner across the top asks for the ruler to be drawn; Cancel
            // only clears isCalibratingScale.
            if (state.isCalibratingScale) {
                Surface(
                    modifier = Modifier.align(Alignment.TopCenter).padding(8.dp),
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xE6B45309),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)) {
                        Text("📏 Draw the ruler over a known length", color = Color.White, fontSize = 12.sp)
                        EditorChip("Cancel", "Cancel calibration", modifier = Modifier.padding(start = 8.dp)) {
                            state.isCalibratingScale = false
                        }
                    }
                }
            }
        }
        // The bottom tools bar, and with it the only button that opens the tools panel, exists
        // only for an editable drawing.
        if (!readOnly) EditorToolsBar(state)
    }

    EditorDialogs(state, record, viewModel, scope, thumbs) {
        try {
            photoPicker.launch("image/*")
        } catch (_: android.content.ActivityNotFoundException) {
            viewModel.statusBannerMessage = "No app is available to choose a photo."
        }
    }
}

/** Stores the active page, then shows [page] with its own annotations and a fresh history. */
internal fun EditorSessionState.goToPage(page: Int) {
    // Pages are 1-based. A request for the current page, or for one outside 1..totalPages, is
    // ignored without touching any state.
    if (page == currentPage || page < 1 || page > totalPages) return
    // The outgoing page is stored before currentPage changes, so its edits are kept in
    // allPagesAnnotations.
    allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
    currentPage = page
    // The incoming page starts from a deepCopy of its stored entry, or empty if it has none.
    activePageAnnotations = allPagesAnnotations[page]?.deepCopy() ?: PageAnnotations()
    // Undo and redo entries belong to the page they were made on, so both stacks are emptied.
    undoStack.clear()
    redoStack.clear()
    // Selection, guides, a half-drawn shape and a continuous line's last end point all refer to
    // the old page and are dropped.
    selectedElement = null
    smartAlignmentGuide = null
    inProgressShape = null
    lastLineEnd = null
    // The bump repaints the canvas; the new page's bitmap arrives through the LaunchedEffect keyed
    // on currentPage in EditorContent.
    redrawTrigger++
}

// ── View bar: undo/redo, rotate, mirror, pages, selection ───────────────────────────────────
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EditorViewBar(state: EditorSessionState, readOnly: Boolean) {
    // FlowRow wraps the chips onto further lines when the screen is too narrow.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .background(EditorPanel)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (!readOnly) {
            // Undo and Redo appear only when the drawing is editable, and each is disabled while
            // its stack is empty.
            EditorChip("↶ Undo", "Undo", enabled = state.undoStack.isNotEmpty()) { state.performUndo() }
            EditorChip("↷ Redo", "Redo", enabled = state.redoStack.isNotEmpty()) { state.performRedo() }
        }
        EditorChip("⟳ 90°", "Rotate page") {
            // Rotation steps through 0, 90, 180 and 270; a new angle also refits and recentres the
            // page through the fit effect.
            state.rotationAngle = (state.rotationAngle + 90) % 360
            state.redrawTrigger++
        }
        // Mirroring flips the view through applyPageTransform; the chip shows as active while
        // mirroring is on.
        EditorChip("⇋ Mirror", "Mirror page", active = state.mirrorHorizontal) {
            state.mirrorHorizontal = !state.mirrorHorizontal
            state.redrawTrigger++
        }
        // The page arrows and counter appear only for more than one page, and each arrow is
        // disabled at its end of the range.
        if (state.totalPages > 1) {
            EditorChip("◀", "Previous page", enabled = state.currentPage > 1) { state.goToPage(state.currentPage - 1) }
            Text("${state.currentPage} / ${state.totalPages}", color = Color.White, fontSize = 12.sp, modifier = Modifier.align(Alignment.CenterVertically))
            EditorChip("▶", "Next page", enabled = state.currentPage < state.totalPages) { state.goToPage(state.currentPage + 1) }
        }
        // The running total appears only in continuous mode once it is above zero. Locale.US keeps
        // a dot as the decimal sign, e.g. 3.456 → "Σ 3.46 m".
        if (state.continuousLineMode && state.rulerTotalMeters > 0.0) {
            Text("Σ " + String.format(java.util.Locale.US, "%.2f m", state.rulerTotalMeters), color = Color(0xFFFBBF24), fontSize = 12.sp, modifier = Modifier.align(Alignment.CenterVertically))
        }
        val sel = state.selectedElement
        if (!readOnly && sel != null) {
            val mode = state.selectionManipMode
            // The selection chip shows the current manipulation mode and steps to mode.next() on
            // each tap.
            EditorChip("${mode.iconEmoji} ${mode.label}", "Selection mode", active = true) {
                state.selectionManipMode = mode.next()
                state.redrawTrigger++
            }
            EditorChip("⧉ Clone", "Clone") { state.cloneSelectedElement() }
            // Flip is offered only for a line, arrow or ruler drawn by its two end points (no
            // points list). These are the same shapes that get end handles in
            // drawSelectionOverlays.
            val shape = if (sel.type == "shape") state.activePageAnnotations.shapes.getOrNull(sel.index) else null
            if (shape != null && shape.type in listOf("line", "arrow", "ruler") && shape.points.isNullOrEmpty()) {
                EditorChip("⇄ Flip", "Flip line") { state.flipSelectedLine() }
            }
            // The edit chip depends on the selected kind; a shape gets none.
            when (sel.type) {
                "pin" -> EditorChip("✏️ Edit", "Edit pin") { state.openEditPinForIndex(sel.index) }
                "text" -> EditorChip("✏️ Edit", "Edit text") { state.openEditTextForIndex(sel.index) }
                "photo" -> EditorChip("✏️ Photo", "Photo actions") { state.photoActionMenuIndex = sel.index }
            }
        }
    }
}

// ── Bottom tools bar ─────────────────────────────────────────────────────────────────────
internal val EditorColors = listOf(
    "Red" to "#ff3b30", "Orange" to "#ff9500", "Yellow" to "#ffcc00", "Green" to "#34c759",
    "Blue" to "#007aff", "Navy" to "#0000cc", "Purple" to "#af52de", "Black" to "#000000", "White" to "#ffffff",
)
/**
 * The line widths (page pixels) and font sizes (points) offered by the tools panel's menus.
 */
private val EditorWidths = listOf(1f, 2f, 3f, 5f, 8f, 12f)
private val EditorFontSizes = listOf(10, 12, 14, 16, 20, 24, 32, 48)

/** The tools panel, shown over the bottom of the page while showBottomToolsMenu is set. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EditorToolsPanel(state: EditorSessionState, modifier: Modifier) {
    Column(modifier = modifier.fillMaxWidth().background(EditorPanel).padding(6.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // One chip per DrawingTool entry, marked active for the current tool.
            DrawingTool.entries.forEach { tool ->
                EditorChip("${tool.iconEmoji} ${tool.label}", tool.label, active = state.activeTool == tool) {
                    // Choosing any tool but RULER ends a scale calibration.
                    if (tool != DrawingTool.RULER) state.isCalibratingScale = false
                    state.activeTool = tool
                    // The continuous line's end point, the selection and the alignment guide are
                    // reset, so the new tool carries over nothing from the old one.
                    state.lastLineEnd = null
                    state.selectedElement = null
                    state.smartAlignmentGuide = null
                    // A picked tool closes the panel, so the whole page is free to draw on.
                    state.showBottomToolsMenu = false
                    state.redrawTrigger++
                }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Box {
                // Each dropdown sits in a Box with its chip, so the menu opens anchored to that
                // chip.
                EditorChip("🎨 Colour", "Colour", swatch = state.drawColorHex) { state.bottomColorMenuExpanded = true }
                DropdownMenu(expanded = state.bottomColorMenuExpanded, onDismissRequest = { state.bottomColorMenuExpanded = false }) {
                    EditorColors.forEach { (name, hex) ->
                        DropdownMenuItem(
                            text = { Text("● $name", color = hexToComposeColor(hex)) },
                            onClick = {
                                state.drawColorHex = hex
                                state.bottomColorMenuExpanded = false
                            },
                        )
                    }
                }
            }
            Box {
                // The width chip shows the current width truncated to a whole number.
                EditorChip("〰 Width ${state.lineWidthPx.toInt()}", "Width") { state.bottomWidthMenuExpanded = true }
                DropdownMenu(expanded = state.bottomWidthMenuExpanded, onDismissRequest = { state.bottomWidthMenuExpanded = false }) {
                    EditorWidths.forEach { w ->
                        DropdownMenuItem(
                            text = { Text("${w.toInt()} px") },
                            onClick = {
                                state.lineWidthPx = w
                                state.bottomWidthMenuExpanded = false
                            },
                        )
                    }
                }
            }
            EditorChip(if (state.fillShape) "◼ Fill on" else "◻ Fill off", "Fill", active = state.fillShape) {
                state.fillShape = !state.fillShape
            }
            EditorChip("🔺 ${state.triangleOrientation}°", "Triangle orientation") {
                // Orientation is kept as a string, and each tap adds 90 and wraps: "270" → "0". An
                // unparsable value counts as 0 and becomes "90".
                state.triangleOrientation = (((state.triangleOrientation.toIntOrNull() ?: 0) + 90) % 360).toString()
            }
            Box {
                EditorChip("🔠 ${state.textFontSize}", "Font size") { state.bottomFontSizeMenuExpanded = true }
                DropdownMenu(expanded = state.bottomFontSizeMenuExpanded, onDismissRequest = { state.bottomFontSizeMenuExpanded = false }) {
                    EditorFontSizes.forEach { s ->
                        DropdownMenuItem(
                            text = { Text("$s pt") },
                            onClick = {
                                state.textFontSize = s
                                state.bottomFontSizeMenuExpanded = false
                            },
                        )
                    }
                }
            }
            // The Pins chip shows the emoji of the selected pin base type and toggles the pin
            // palette below the chip rows.
            EditorChip("${PinCatalog.resolveEmoji(state.selectedPinBaseType)} Pins", "Pins", active = state.bottomPinMenuExpanded) {
                state.bottomPinMenuExpanded = !state.bottomPinMenuExpanded
            }
            // Toggling continuous mode either way forgets the last end point and zeroes the
            // running total, so the next line starts a new chain.
            EditorChip(if (state.continuousLineMode) "🔗 Continuous on" else "🔗 Continuous off", "Continuous line", active = state.continuousLineMode) {
                state.continuousLineMode = !state.continuousLineMode
                state.lastLineEnd = null
                state.rulerTotalMeters = 0.0
            }
            EditorChip(if (state.angleSnapEnabled) "📐 Snap on" else "📐 Snap off", "Angle snap", active = state.angleSnapEnabled) {
                state.angleSnapEnabled = !state.angleSnapEnabled
            }
        }
        // The pin palette is capped at 200 dp high.
        if (state.bottomPinMenuExpanded) {
            Box(modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp)) {
                PinPaletteContent(3, state)
            }
        }
    }
}

@Composable
private fun EditorToolsBar(state: EditorSessionState) {
    Row(
        modifier = Modifier.fillMaxWidth().background(EditorPanel).padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Toggles the tools panel; the label beside it names the active tool.
        EditorChip(if (state.showBottomToolsMenu) "🧰 Hide tools" else "🧰 Tools", "Tools", active = state.showBottomToolsMenu) {
            state.showBottomToolsMenu = !state.showBottomToolsMenu
        }
        Text(
            "${state.activeTool.iconEmoji} ${state.activeTool.label}",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** A small dark button with visible text; [contentDescription] names it for accessibility and tests. */
@Composable
internal fun EditorChip(
    text: String,
    contentDescription: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    active: Boolean = false,
    swatch: String? = null,
    onClick: () -> Unit,
) {
    // An active chip gets an amber border and a brown fill. clickable(enabled) ignores taps while
    // disabled, and the semantics description names the chip.
    Surface(
        modifier = modifier
            .border(1.dp, if (active) HubAmber else Color(0xFF3F3F46), RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        shape = RoundedCornerShape(8.dp),
        color = if (active) Color(0xFF78350F) else EditorChipBg,
    ) {
        Row(modifier = Modifier.padding(horizontal = 9.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // A swatch, when given, is a coloured dot before the label, drawn from the hex string
            // through hexToComposeColor.
            if (swatch != null) Text("● ", color = hexToComposeColor(swatch), fontSize = 13.sp)
            // Disabled chips keep their place but show grey text.
            Text(text, color = if (enabled) Color.White else Color(0xFF71717A), fontSize = 12.sp)
        }
    }
}

/**
 * Turns a colour string into an ARGB int. A null or blank string, or anything parseColor rejects,
 * yields fallback rather than an exception. Surrounding spaces are trimmed first, so " #ff3b30 "
 * parses.
 */
internal fun parseHexColor(hex: String?, fallback: Int): Int =
    try {
        if (hex.isNullOrBlank()) fallback else android.graphics.Color.parseColor(hex.trim())
    } catch (_: Exception) {
        fallback
    }

/**
 * Colours that fail to parse show as grey.
 */
internal fun hexToComposeColor(hex: String): Color = Color(parseHexColor(hex, android.graphics.Color.GRAY))

// ── Drawing ──────────────────────────────────────────────────────────────────────────────

/**
 * Applies page → screen, the exact inverse of [EditorSessionState.screenToCanvasCoords]: page
 * point p goes to centre + zoom·R(rotation)·M(p − page centre), M flipping x when mirrored.
 */
private fun applyPageTransform(
    canvas: android.graphics.Canvas,
    state: EditorSessionState,
    screenX: Float,
    screenY: Float,
    scale: Float,
    pageX: Float,
    pageY: Float,
) {
    // Canvas calls apply to drawn points in reverse order: a page point is moved by −(pageX,
    // pageY), mirrored, rotated, scaled, then moved to (screenX, screenY). With no rotation or
    // mirror, zoom 2, screen (500, 400) and page (450, 300), page point (460, 300) lands at (520,
    // 400).
    canvas.translate(screenX, screenY)
    canvas.scale(scale, scale)
    canvas.rotate(state.rotationAngle.toFloat())
    if (state.mirrorHorizontal) canvas.scale(-1f, 1f)
    canvas.translate(-pageX, -pageY)
}

/** Everything the editor shows on the canvas, in screen pixels. */
private fun drawEditorFrame(canvas: android.graphics.Canvas, state: EditorSessionState, thumbs: PhotoThumbCache, loupeRadius: Float) {
    val bmp = state.bgBitmap
    // Without a rendered page a 900×600 area is assumed, so a white sheet of that size is still
    // shown.
    val bw = bmp?.width?.toFloat() ?: 900f
    val bh = bmp?.height?.toFloat() ?: 600f
    val zoom = state.zoomScale
    // save/restore keeps the page transform from affecting the loupe painted afterwards.
    canvas.save()
    // The page centre goes to the viewport centre shifted by the pan offset.
    applyPageTransform(
        canvas, state,
        state.viewportSize.width / 2f + state.panOffsetX,
        state.viewportSize.height / 2f + state.panOffsetY,
        zoom, bw / 2f, bh / 2f,
    )
    drawPageContent(canvas, state, thumbs, bw, bh, zoom)
    canvas.restore()

    // Loupe: the page around the finger, magnified, above the finger.
    val ls = state.loupeScreenPt
    val lc = state.loupeCanvasPt
    // The loupe is painted only while both its screen point and its page point are set.
    if (ls != null && lc != null) {
        val cx = ls.x
        // The loupe sits two radii above the finger, but its centre never comes closer than radius
        // + 4 px to the top. With radius 100 and the finger at y 150, 150 − 200 = −50 is raised to
        // 104.
        val cy = max(loupeRadius + 4f, ls.y - loupeRadius * 2f)
        val clip = Path().apply { addCircle(cx, cy, loupeRadius, Path.Direction.CW) }
        canvas.save()
        // Clipping to the circle and filling it white gives the loupe an opaque background over
        // the page.
        canvas.clipPath(clip)
        canvas.drawColor(android.graphics.Color.WHITE)
        // Uses the same transform at 2.5× the zoom, centred on the page point under the finger.
        // Passing the larger zoom on also keeps overlay lines at their usual on-screen width.
        applyPageTransform(canvas, state, cx, cy, zoom * 2.5f, lc.x, lc.y)
        drawPageContent(canvas, state, thumbs, bw, bh, zoom * 2.5f)
        canvas.restore()
        // A ring and a 20 px crosshair mark the loupe and its exact centre point.
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 3f
            color = 0xFF38BDF8.toInt()
        }
        canvas.drawCircle(cx, cy, loupeRadius, ring)
        ring.strokeWidth = 1.5f
        canvas.drawLine(cx - 10f, cy, cx + 10f, cy, ring)
        canvas.drawLine(cx, cy - 10f, cx, cy + 10f, ring)
    }
}

/** The page bitmap, the annotations and the editing overlays, in page units. */
private fun drawPageContent(
    canvas: android.graphics.Canvas,
    state: EditorSessionState,
    thumbs: PhotoThumbCache,
    bw: Float,
    bh: Float,
    zoom: Float,
) {
    val bmp = state.bgBitmap
    if (bmp != null) {
        // The bitmap is drawn at the origin, so page units are the rendered bitmap's pixels.
        canvas.drawBitmap(bmp, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
    } else {
        canvas.drawRect(0f, 0f, bw, bh, Paint().apply { color = android.graphics.Color.WHITE })
    }
    // unit is one screen pixel in page units (zoom 0.5 gives 2). The 0.01 floor keeps it finite,
    // at most 100.
    val unit = 1f / zoom.coerceAtLeast(0.01f)
    // With the Edit PDF Text tool, each extracted text item gets a one-pixel outline: a box from
    // its baseline up fontHeight, turned by angleDeg about its start point.
    if (state.activeTool == DrawingTool.EDIT_PDF_TEXT) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = unit
            color = 0x880066FF.toInt()
        }
        state.currentPdfTextItems.forEach { item ->
            canvas.save()
            canvas.rotate(item.angleDeg.toFloat(), item.x, item.y)
            canvas.drawRect(item.x, item.y - item.fontHeight, item.x + item.width, item.y, p)
            canvas.restore()
        }
    }
    // Annotations come first, then the shape being drawn (never highlighted), then the selection
    // overlays on top of everything.
    drawPageAnnotations(canvas, state.activePageAnnotations, state, thumbs)
    state.inProgressShape?.let { drawShape(canvas, it, state, false) }
    drawSelectionOverlays(canvas, state, unit)
}

/**
 * Draws one page's annotations in page units. The editor canvas and the flattened "save as new
 * copy" bitmap both use it, so the copy looks exactly like the editor.
 */
internal fun drawPageAnnotations(canvas: android.graphics.Canvas, page: PageAnnotations, state: EditorSessionState, thumbs: PhotoThumbCache) {
    // Replacement texts cover the page's own text first, then shapes, texts, pins and photos (the
    // hit test's order, topmost last).
    page.texts.filter { it.isPdfReplacement }.forEach { drawTextAnnotation(canvas, it, state) }
    // A shape is highlighted only when highlightUserId is set and equals the shape's userId.
    page.shapes.forEach { drawShape(canvas, it, state, state.highlightUserId != null && it.userId == state.highlightUserId) }
    page.texts.filter { !it.isPdfReplacement }.forEach { drawTextAnnotation(canvas, it, state) }
    page.pins.forEach { drawPin(canvas, it, state) }
    page.photos.forEach { drawPhoto(canvas, it, state, thumbs) }
}

/** A copy of the current page with its annotations drawn in, for "save as new copy". */
internal fun bakeActivePage(state: EditorSessionState, thumbs: PhotoThumbCache): Bitmap? {
    // Without a bitmap there is nothing to bake; a null from copy is passed on as well.
    val bmp = state.bgBitmap ?: return null
    // A mutable ARGB_8888 copy receives the drawing, so the displayed page bitmap is not painted
    // on.
    val baked = bmp.copy(Bitmap.Config.ARGB_8888, true) ?: return null
    // Annotations are painted at bitmap resolution, without the view transform, the selection
    // overlays or a shape in progress.
    drawPageAnnotations(android.graphics.Canvas(baked), state.activePageAnnotations, state, thumbs)
    return baked
}

/**
 * Round caps and joins make pen strokes and line ends look continuous.
 */
private fun strokePaint(color: Int, width: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = width
    this.color = color
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
}

private fun fillPaint(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
    this.color = color
}

/**
 * A translucent colour painted behind or around highlighted elements.
 */
private val highlightColor = 0x99FACC15.toInt()

/** The outline of a shape in page units, its own rotation included; second: whether it is closed. */
private fun shapePath(sh: ShapeAnnotation, viewRotation: Int): Pair<Path, Boolean> {
    // Only some outlines get a pivot. Without one (pen, two-point lines, circles), sh.rotation is
    // not applied here.
    val path = Path()
    val pts = sh.points
    var closed = false
    var pivot: Offset? = null
    when (sh.type) {
        "pen" -> if (!pts.isNullOrEmpty()) {
            // A pen stroke is a polyline through its points; with no points the path stays empty.
            path.moveTo(pts[0].x, pts[0].y)
            for (i in 1 until pts.size) path.lineTo(pts[i].x, pts[i].y)
        }
        "polygon", "line", "arrow", "ruler" -> if (!pts.isNullOrEmpty()) {
            // A points list makes a polyline; when the list is empty, the else branch below draws
            // from (x, y) to (x2, y2).
            path.moveTo(pts[0].x, pts[0].y)
            for (i in 1 until pts.size) path.lineTo(pts[i].x, pts[i].y)
            // A polygon, and a line carrying 3 or more points, is a closed outline (as its hit test).
            if (sh.type == "polygon" || (sh.type == "line" && pts.size >= 3)) {
                path.close()
                closed = true
                // The pivot is the centre of the points' bounding box, not their average.
                pivot = Offset((pts.minOf { it.x } + pts.maxOf { it.x }) / 2f, (pts.minOf { it.y } + pts.maxOf { it.y }) / 2f)
            }
        } else {
            path.moveTo(sh.x, sh.y)
            path.lineTo(sh.x2, sh.y2)
        }
        "circle" -> {
            // (x, y) is the centre, and the distance to (x2, y2) is the radius.
            path.addCircle(sh.x, sh.y, hypot(sh.x2 - sh.x, sh.y2 - sh.y), Path.Direction.CW)
            closed = true
        }
        "triangle" -> {
            // The same corners as the break tool's edges.
            var minX = min(sh.x, sh.x2); var maxX = max(sh.x, sh.x2)
            // The corners of the dragged box, normalised so min ≤ max whichever way it was drawn.
            var minY = min(sh.y, sh.y2); var maxY = max(sh.y, sh.y2)
            var w = maxX - minX; var h = maxY - minY
            // A nearly flat box (under 5 units high) gets an equilateral height, 0.866·w, centred
            // on the drawn y. For example, x 0..100 at y 50 gives h 86.6 and y from 6.7 to 93.3.
            if (h < 5f && w >= 5f) { h = w * 0.866f; minY = min(sh.y, sh.y2) - h / 2f; maxY = minY + h }
            // Likewise, a nearly zero width becomes 1.155·h, centred on the drawn x.
            if (w < 5f && h >= 5f) { w = h * 1.155f; minX = min(sh.x, sh.x2) - w / 2f; maxX = minX + w }
            val cx = minX + w / 2f; val cy = minY + h / 2f
            // The apex direction is the stored orientation less the view rotation, wrapped to
            // 0..359. Orientation "0" on a page turned 90° gives 270, so the apex points left in
            // page units. Any value other than exactly 90, 180 or 270 points the apex up.
            val angle = ((sh.orientation.toIntOrNull() ?: 0) - viewRotation + 360) % 360
            val verts = when (angle) {
                90 -> listOf(Offset(maxX, cy), Offset(minX, maxY), Offset(minX, minY))
                180 -> listOf(Offset(cx, maxY), Offset(minX, minY), Offset(maxX, minY))
                270 -> listOf(Offset(minX, cy), Offset(maxX, minY), Offset(maxX, maxY))
                else -> listOf(Offset(cx, minY), Offset(maxX, maxY), Offset(minX, maxY))
            }
            path.moveTo(verts[0].x, verts[0].y)
            path.lineTo(verts[1].x, verts[1].y)
            path.lineTo(verts[2].x, verts[2].y)
            path.close()
            closed = true
            pivot = Offset(cx, cy)
        }
        else -> {
            // "rect"
            val minX = min(sh.x, sh.x2); val maxX = max(sh.x, sh.x2)
            val minY = min(sh.y, sh.y2); val maxY = max(sh.y, sh.y2)
            // Any type not matched above, unknown ones included, lands here and draws as the
            // rectangle spanned by the two points.
            path.addRect(minX, minY, maxX, maxY, Path.Direction.CW)
            closed = true
            pivot = Offset((minX + maxX) / 2f, (minY + maxY) / 2f)
        }
    }
    val p = pivot
    // Rotation is in degrees about the pivot and is skipped at 0.
    if (p != null && sh.rotation != 0f) {
        path.transform(Matrix().apply { setRotate(sh.rotation, p.x, p.y) })
    }
    // The closed flag tells drawShape whether a fill may be painted.
    return path to closed
}

private fun drawShape(canvas: android.graphics.Canvas, sh: ShapeAnnotation, state: EditorSessionState, highlighted: Boolean) {
    // A missing or bad colour draws red, and a width of 0 or less falls back to 3.
    val color = parseHexColor(sh.color, android.graphics.Color.RED)
    val width = if (sh.lineWidth > 0f) sh.lineWidth else 3f
    // The view rotation changes the path only for a triangle, through its apex direction.
    val (path, closed) = shapePath(sh, state.rotationAngle)
    // The highlight is a stroke 14 units wider, drawn first so the shape shows on top of it.
    if (highlighted) canvas.drawPath(path, strokePaint(highlightColor, width + 14f))
    // The fill is a 70/255 alpha wash of the stroke colour, painted only for closed outlines.
    if (closed && sh.fill) canvas.drawPath(path, fillPaint(color).apply { alpha = 70 })
    val stroke = strokePaint(color, width)
    canvas.drawPath(path, stroke)
    // Arrow heads and ruler ticks exist only for two-point shapes; multi-point ones stay plain
    // polylines.
    val twoPoint = sh.points.isNullOrEmpty()
    if (sh.type == "arrow" && twoPoint) {
        val ang = atan2(sh.y2 - sh.y, sh.x2 - sh.x)
        // Head length is max(12, 4·width), with barbs at ±0.45 rad from the line. A rightward
        // arrow of width 3 gets barbs at (x2 − 10.8, y2 ± 5.2).
        val head = max(12f, width * 4f)
        val head1 = Offset(sh.x2 - head * cos(ang - 0.45f), sh.y2 - head * sin(ang - 0.45f))
        val head2 = Offset(sh.x2 - head * cos(ang + 0.45f), sh.y2 - head * sin(ang + 0.45f))
        val tip = Path().apply {
            moveTo(sh.x2, sh.y2)
            lineTo(head1.x, head1.y)
            lineTo(head2.x, head2.y)
            close()
        }
        canvas.drawPath(tip, fillPaint(color))
    }
    if (sh.type == "ruler" && twoPoint) {
        val len = hypot(sh.x2 - sh.x, sh.y2 - sh.y)
        // Rulers of 0.5 units or less get no ticks or label, which also avoids dividing by a
        // near-zero length.
        if (len > 0.5f) {
            // End ticks across the ruler.
            val nx = -(sh.y2 - sh.y) / len * (6f + width)
            // (nx, ny) is the unit normal scaled to 6 + width. A ruler from (0, 0) to (100, 0) of
            // width 3 gets ticks from y −9 to y 9 at each end.
            val ny = (sh.x2 - sh.x) / len * (6f + width)
            canvas.drawLine(sh.x - nx, sh.y - ny, sh.x + nx, sh.y + ny, stroke)
            canvas.drawLine(sh.x2 - nx, sh.y2 - ny, sh.x2 + nx, sh.y2 + ny, stroke)
            val ratio = state.scaleRatio
            // The label needs a positive ratio; 250 page units at 100 per metre reads "2.50 m".
            if (ratio != null && ratio > 0.0) {
                // scaleRatio is page pixels per metre.
                val label = String.format(java.util.Locale.US, "%.2f m", len / ratio)
                val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // The label's text grows with the line width and is centred above the midpoint
                    // on a white backing box.
                    textSize = 14f + width * 2f
                    this.color = color
                    typeface = Typeface.DEFAULT_BOLD
                    textAlign = Paint.Align.CENTER
                }
                val mx = (sh.x + sh.x2) / 2f
                val my = (sh.y + sh.y2) / 2f - width - 6f
                val tw = tp.measureText(label)
                canvas.drawRect(mx - tw / 2f - 4f, my - tp.textSize, mx + tw / 2f + 4f, my + 4f, fillPaint(0xDDFFFFFF.toInt()))
                canvas.drawText(label, mx, my, tp)
            }
        }
    }
}

private fun isHighlighted(state: EditorSessionState, userId: Int?): Boolean =
    state.highlightUserId != null && userId == state.highlightUserId

private fun labelBelow(canvas: android.graphics.Canvas, text: String, cx: Float, top: Float, size: Float) {
    // Blank labels draw nothing. The backing box is 1.25 × size high, with the baseline one size
    // below its top.
    if (text.isBlank()) return
    val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size
        color = android.graphics.Color.BLACK
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }
    val tw = tp.measureText(text)
    canvas.drawRoundRect(RectF(cx - tw / 2f - 3f, top, cx + tw / 2f + 3f, top + size * 1.25f), 4f, 4f, fillPaint(0xE6FFFFFF.toInt()))
    canvas.drawText(text, cx, top + size, tp)
}

private fun drawPin(canvas: android.graphics.Canvas, pin: PinAnnotation, state: EditorSessionState) {
    // The marker fills the pin's bounds; its name is written just below them.
    val r = BlueprintPdfEngine.computePinWorldBounds(pin)
    canvas.save()
    // Turning by the pin's rotation minus the view rotation cancels the page rotation, so an
    // unmirrored pin appears on screen at its own angle.
    canvas.rotate(pin.rotation - state.rotationAngle, pin.x, pin.y)
    if (isHighlighted(state, pin.userId)) {
        canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 2f + 6f, fillPaint(highlightColor))
    }
    val color = parseHexColor(pin.color, android.graphics.Color.RED)
    // The marker is a filled circle of half the bounds' width, with a white ring at 94% of the
    // radius.
    val rad = r.width() / 2f
    canvas.drawCircle(r.centerX(), r.centerY(), rad, fillPaint(color))
    canvas.drawCircle(r.centerX(), r.centerY(), rad * 0.94f, strokePaint(android.graphics.Color.WHITE, rad * 0.12f))
    val ep = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The emoji is 1.05 × radius, and its baseline is moved down 0.36 of its size so it sits
        // near the centre.
        textSize = rad * 1.05f
        textAlign = Paint.Align.CENTER
    }
    canvas.drawText(PinCatalog.resolveEmoji(pin.baseType), r.centerX(), r.centerY() + ep.textSize * 0.36f, ep)
    // The pin's type is written below the marker at 0.6 × radius.
    labelBelow(canvas, pin.type, r.centerX(), r.bottom + 2f, rad * 0.6f)
    canvas.restore()
}

private fun drawTextAnnotation(canvas: android.graphics.Canvas, t: TextAnnotation, state: EditorSessionState) {
    // Laid out as computeTextWorldBounds measures it: baselines at y, y + 1.2 fs, ...; a character
    // 0.6 fs wide (a column: fs wide).
    val r = BlueprintPdfEngine.computeTextWorldBounds(t)
    // Replacement texts turn about their anchor, the others about their middle (as the hit test).
    val px = if (t.isPdfReplacement) t.x else r.centerX()
    val py = if (t.isPdfReplacement) t.y else r.centerY()
    canvas.save()
    // As with pins, subtracting the view rotation leaves the text at its own angle on screen.
    canvas.rotate((t.rotation - state.rotationAngle).toFloat(), px, py)
    if (isHighlighted(state, t.userId)) {
        canvas.drawRect(RectF(r.left - 5f, r.top - 5f, r.right + 5f, r.bottom + 5f), fillPaint(highlightColor))
    }
    // A blank bgColor, or "transparent", means no background.
    val hasBg = !t.bgColor.isNullOrBlank() && t.bgColor != "transparent"
    if (hasBg) {
        canvas.drawRect(r, fillPaint(parseHexColor(t.bgColor, android.graphics.Color.WHITE)))
    } else if (t.isPdfReplacement) {
        // A replacement always hides the text it replaces.
        canvas.drawRect(r, fillPaint(android.graphics.Color.WHITE))
    }
    val color = parseHexColor(t.color, android.graphics.Color.BLACK)
    // Font sizes below 1 are raised to 1.
    val fs = t.fontSize.coerceAtLeast(1).toFloat()
    val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = fs
        this.color = color
        typeface = if (t.fontWeight.equals("bold", true)) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
    // A column layout drops line breaks and stacks one centred character per line, 1.2 × fs apart,
    // starting at y.
    if (t.layout == "column") {
        tp.textAlign = Paint.Align.CENTER
        t.text.replace("\n", "").forEachIndexed { i, ch ->
            canvas.drawText(ch.toString(), t.x + fs / 2f, t.y + i * 1.2f * fs, tp)
        }
    } else {
        // The available width is the bounds less TEXT_PADDING on both sides. A line measuring 125
        // in a 100-wide box is drawn at textScaleX 0.8.
        val boxW = r.width() - 2f * BlueprintPdfEngine.TEXT_PADDING
        t.text.split("\n").forEachIndexed { i, line ->
            val measured = tp.measureText(line)
            // A line wider than its box is narrowed to fit.
            tp.textScaleX = if (measured > boxW && measured > 0f) boxW / measured else 1f
            canvas.drawText(line, t.x, t.y + i * 1.2f * fs, tp)
        }
    }
    // The border uses the text colour at fs/12, at least 1 unit thick.
    if (t.hasBorder) canvas.drawRect(r, strokePaint(color, max(1f, fs / 12f)))
    canvas.restore()
}

private fun loadThumb(path: String): Bitmap? = runCatching {
    // A bounds-only decode reads the image size without loading pixels.
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, opts)
    var sample = 1
    // The sample size doubles while both halved dimensions stay at least 256, so 4000×3000 gives 8
    // and decodes at 500×375.
    while (opts.outWidth / (sample * 2) >= 256 && opts.outHeight / (sample * 2) >= 256) sample *= 2
    // runCatching turns a thrown decode error into null, the same result decodeFile gives for a
    // file it cannot read.
    BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
}.getOrNull()

private fun drawPhoto(canvas: android.graphics.Canvas, ph: PhotoAnnotation, state: EditorSessionState, thumbs: PhotoThumbCache) {
    val r = BlueprintPdfEngine.computePhotoWorldBounds(ph)
    canvas.save()
    // Photos turn about their anchor by their rotation less the view rotation, as pins do.
    canvas.rotate(ph.rotation - state.rotationAngle, ph.x, ph.y)
    if (isHighlighted(state, ph.userId)) {
        canvas.drawRect(RectF(r.left - 6f, r.top - 6f, r.right + 6f, r.bottom + 6f), fillPaint(highlightColor))
    }
    canvas.drawRect(r, fillPaint(android.graphics.Color.WHITE))
    // A white border of 5% of the width, at least 2 units, frames the image.
    val pad = max(2f, r.width() * 0.05f)
    val inner = RectF(r.left + pad, r.top + pad, r.right - pad, r.bottom - pad)
    val path = ph.localPath
    // Only an existing file at a non-blank path is decoded; a decoded thumbnail is kept in thumbs
    // by path and reused.
    val thumb = if (!path.isNullOrBlank() && File(path).exists()) thumbs.getOrPut(path) { loadThumb(path) } else null
    if (thumb != null) {
        canvas.drawBitmap(thumb, null, inner, Paint(Paint.FILTER_BITMAP_FLAG))
    } else {
        // Without an image, a grey box holds a camera emoji sized to half the inner box's shorter
        // side.
        canvas.drawRect(inner, fillPaint(0xFFCBD5E1.toInt()))
        val ep = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = min(inner.width(), inner.height()) * 0.5f
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("📷", inner.centerX(), inner.centerY() + ep.textSize * 0.35f, ep)
    }
    canvas.drawRect(r, strokePaint(0xFF475569.toInt(), max(1f, pad * 0.4f)))
    // The caption is written below the photo at 12% of its width.
    labelBelow(canvas, ph.caption, r.centerX(), r.bottom + 2f, r.width() * 0.12f)
    canvas.restore()
}

/** Selection box and handles (as the gesture handler tests them), alignment guides, seal-snap point. */
private fun drawSelectionOverlays(canvas: android.graphics.Canvas, state: EditorSessionState, unit: Float) {
    val sel = state.selectedElement
    // Nothing is drawn for the selection when getElementBounds gives null.
    val b = sel?.let { state.getElementBounds(it) }
    if (sel != null && b != null) {
        val page = state.activePageAnnotations
        // The box turns as the element was drawn. Pins, texts and photos use their rotation less
        // the view rotation; shapes use their own rotation only.
        val elemRot = when (sel.type) {
            "pin" -> (page.pins.getOrNull(sel.index)?.rotation ?: 0f) - state.rotationAngle
            "text" -> ((page.texts.getOrNull(sel.index)?.rotation ?: 0) - state.rotationAngle).toFloat()
            "photo" -> (page.photos.getOrNull(sel.index)?.rotation ?: 0f) - state.rotationAngle
            "shape" -> page.shapes.getOrNull(sel.index)?.rotation ?: 0f
            else -> 0f
        }
        val blue = 0xFF0A84FF.toInt()
        canvas.save()
        canvas.rotate(elemRot, b.centerX(), b.centerY())
        // Widths and dash lengths are multiplied by unit, so they stay the same on-screen size at
        // any zoom.
        canvas.drawRect(b, strokePaint(blue, 2f * unit).apply { pathEffect = DashPathEffect(floatArrayOf(8f * unit, 5f * unit), 0f) })
        // Handles appear in every mode except MOVE: end points for two-point lines, arrows and
        // rulers, and the four corners for everything else.
        if (state.selectionManipMode != SelectionManipMode.MOVE) {
            val sh = if (sel.type == "shape") page.shapes.getOrNull(sel.index) else null
            val handles = if (sh != null && sh.type in listOf("line", "arrow", "ruler") && sh.points.isNullOrEmpty()) {
                listOf(Offset(sh.x, sh.y), Offset(sh.x2, sh.y2))
            } else {
                listOf(Offset(b.left, b.top), Offset(b.right, b.top), Offset(b.left, b.bottom), Offset(b.right, b.bottom))
            }
            handles.forEach {
                canvas.drawCircle(it.x, it.y, 8f * unit, fillPaint(android.graphics.Color.WHITE))
                canvas.drawCircle(it.x, it.y, 8f * unit, strokePaint(blue, 2f * unit))
            }
            // ROTATE adds a knob on a stem above the box's top centre; the stem's length, 24, is
            // in page units.
            if (state.selectionManipMode == SelectionManipMode.ROTATE) {
                canvas.drawLine(b.centerX(), b.top, b.centerX(), b.top - 24f, strokePaint(blue, 2f * unit))
                canvas.drawCircle(b.centerX(), b.top - 24f, 9f * unit, fillPaint(blue))
            }
        }
        canvas.restore()
    }
    state.smartAlignmentGuide?.let { g ->
        val color = if (g.isSnapped) 0xFFFF2D95.toInt() else 0xFFF59E0B.toInt()
        // A snapped guide is drawn pink, any other amber.
        val line = strokePaint(color, 1.5f * unit).apply { pathEffect = DashPathEffect(floatArrayOf(6f * unit, 4f * unit), 0f) }
        val geos = g.peerGeometries + g.targetGeo
        // A horizontal guide runs along the target's centre y, from the leftmost edge of all boxes
        // and snap bounds to the rightmost, with 20 units extra on each side. A vertical guide
        // does the same along the target's centre x.
        if (g.isHorizontal) {
            val y = g.targetGeo.centerY
            canvas.drawLine(min(geos.minOf { it.left }, g.snapLeft) - 20f, y, max(geos.maxOf { it.right }, g.snapRight) + 20f, y, line)
        } else {
            val x = g.targetGeo.centerX
            canvas.drawLine(x, min(geos.minOf { it.top }, g.snapTop) - 20f, x, max(geos.maxOf { it.bottom }, g.snapBottom) + 20f, line)
        }
        val box = strokePaint(color, unit)
        // Every peer box and the target box are outlined in the guide colour.
        geos.forEach { canvas.drawRect(it.left, it.top, it.right, it.bottom, box) }
    }
    // The seal-snap point is a green ring with a dot at its centre.
    state.activeSealSnapPoint?.let { p ->
        canvas.drawCircle(p.x, p.y, 12f * unit, strokePaint(0xFF10B981.toInt(), 2.5f * unit))
        canvas.drawCircle(p.x, p.y, 4f * unit, fillPaint(0xFF10B981.toInt()))
    }
}
