/*
 * Keeps Compose-observable state for an annotation editor drawn over rendered PDF pages, along
 * with the operations that edit the page being shown. Edits act on activePageAnnotations, and most
 * of them then store a deep copy under currentPage in allPagesAnnotations and bump redrawTrigger.
 * Undo and redo keep deep copies of the active page in two stacks, fed by pushUndoSnapshot before
 * each change. Elements are addressed by a type string and a list index, so the geometry,
 * hit-test, cloning, line-loop and shape-breaking code all assume indices stay valid until the
 * next insertion or removal.
 */
package com.norvaza.app.ui

import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.norvaza.app.model.DrawingTool
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.PdfTextItem
import com.norvaza.app.model.PhotoAnnotation
import com.norvaza.app.model.Point2D
import com.norvaza.app.model.SelectionManipMode
import com.norvaza.app.model.ShapeAnnotation
import com.norvaza.app.pdf.BlueprintPdfEngine
import java.io.File
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

// Observable state for the PDF view, the drawing tools, the text and pin
// dialogs, the photo and calibration inputs, and the save-as dialog, together with the
// undo and redo history, the geometry, snapping and hit-test lookups, and the shape edits.
class EditorSessionState(
    val pdfEngine: BlueprintPdfEngine,
    val baseUrl: String,
    initialAnnotations: Map<Int, PageAnnotations>,
    initialScaleRatio: Double?,
    initialSaveAsName: String
) {
    // Rendered page bitmaps
    var bgBitmap by mutableStateOf<Bitmap?>(null)
    var displayBitmap by mutableStateOf<Bitmap?>(null)
    var currentPage by mutableIntStateOf(1)
    var totalPages by mutableIntStateOf(1)
    var currentPdfTextItems by mutableStateOf<List<PdfTextItem>>(emptyList())
    /**
     * Page number whose PDF text items are in currentPdfTextItems. It starts at -1 so it cannot
     * equal currentPage's starting value of 1.
     */
    var pdfTextLoadedForPage by mutableIntStateOf(-1)
    /**
     * Screen size of the drawing area, whose centre screenToCanvasCoords uses as the origin of pan
     * and zoom. While it is still IntSize.Zero that centre is just the pan offset.
     */
    var viewportSize by mutableStateOf(IntSize.Zero)

    // Map containing annotations for each document page individually: <PageNumber, PageAnnotations>
    val allPagesAnnotations = mutableStateMapOf<Int, PageAnnotations>().apply {
        // putAll copies the entries into a new observable map, but the PageAnnotations values are
        // the same objects the caller passed in.
        putAll(initialAnnotations)
    }

    /**
     * The page being edited. It starts empty whatever initialAnnotations holds, and nothing in
     * this class loads it from allPagesAnnotations; the class only writes copies of it there.
     */
    var activePageAnnotations by mutableStateOf(PageAnnotations())

    // Counter used to force a canvas redraw
    var redrawTrigger by mutableIntStateOf(0)

    /**
     * Both stacks hold whole-page deep copies with no page number attached, so an undo or redo
     * step restores into whichever page is current when it runs.
     */
    val undoStack = mutableStateListOf<PageAnnotations>()
    val redoStack = mutableStateListOf<PageAnnotations>()

    // Pan & Zoom state parameters
    var zoomScale by mutableFloatStateOf(1.0f)
    var initialFitScale by mutableFloatStateOf(1.0f)
    /**
     * Offset of the page centre from the viewport centre, in screen pixels, removed before the
     * zoom is divided out in screenToCanvasCoords.
     */
    var panOffsetX by mutableFloatStateOf(0.0f)
    var panOffsetY by mutableFloatStateOf(0.0f)

    // PDF Rotation and Mirror states
    var rotationAngle by mutableIntStateOf(0)
    var mirrorHorizontal by mutableStateOf(false)

    var isFocusMode by mutableStateOf(false)

    // Tool settings and parameters
    var activeTool by mutableStateOf(DrawingTool.PAN)

    var drawColorHex by mutableStateOf("#ff3b30")
    var fillShape by mutableStateOf(false)
    var lineWidthPx by mutableFloatStateOf(3.0f)
    /**
     * The menu label "Standard Pin" is stored here, while pins themselves use the base "Pin";
     * computeSuggestedPinName and openEditPinForIndex translate between the two.
     */
    var selectedPinBaseType by mutableStateOf("Standard Pin")
    var triangleOrientation by mutableStateOf("0")
    var continuousLineMode by mutableStateOf(false)
    /**
     * End point that a following line can continue from; breakShapeAtPoint sets it to a point
     * beside the break it just made.
     */
    var lastLineEnd by mutableStateOf<Offset?>(null)
    var rulerTotalMeters by mutableStateOf(0.0)


    // Scale calibration parameters
    var scaleRatio by mutableStateOf<Double?>(initialScaleRatio)
    var isCalibratingScale by mutableStateOf(false)

    // Text Tool Settings
    // The Int values go through MutableIntState.intValue, which stores a primitive Int rather than
    // a boxed value.
    var textFontSize by mutableIntStateOf(16)
    var textLayoutMode by mutableStateOf("0")
    var textHasBorder by mutableStateOf(true)
    var textFillColorHex by mutableStateOf("#fef08a")

    // Selection State
    // selectedElement is reset to null by performUndo and performRedo, so a selection never
    // survives a history step.
    var selectedElement by mutableStateOf<SelectedElementRef?>(null)
    var selectionManipMode by mutableStateOf(SelectionManipMode.MOVE)

    // Snapping State helpers
    var angleSnapEnabled by mutableStateOf(true)
    /**
     * Set by cloneSelectedElement to describe the row or column the new clone lines up with;
     * breakShapeAtPoint clears it.
     */
    var smartAlignmentGuide by mutableStateOf<SmartAlignmentGuide?>(null)
    var activeSealSnapPoint by mutableStateOf<Offset?>(null)

    // Magnifying Loupe UX state
    var loupeScreenPt by mutableStateOf<Offset?>(null)
    var loupeCanvasPt by mutableStateOf<Offset?>(null)

    var inProgressShape by mutableStateOf<ShapeAnnotation?>(null)

    var highlightUserId by mutableStateOf<Int?>(null)

    // Local UI control toggles
    var showHistoryPanel by mutableStateOf(false)
    var showHamburgerMenu by mutableStateOf(false)
    var showNewBlueprintDialog by mutableStateOf(false)
    var newBlueprintNameInput by mutableStateOf("")
    var showOpenBlueprintDialog by mutableStateOf(false)
    var showBottomToolsMenu by mutableStateOf(false)
    var bottomColorMenuExpanded by mutableStateOf(false)
    var bottomWidthMenuExpanded by mutableStateOf(false)
    var bottomPinMenuExpanded by mutableStateOf(false)
    var bottomFontSizeMenuExpanded by mutableStateOf(false)

    // Pin configuration dialog
    var pendingPinCoords by mutableStateOf<Offset?>(null)
    /**
     * Null while placing a new pin, as preparePinPlacement sets it, and the pin's list index while
     * editing one, as openEditPinForIndex sets it.
     */
    var editingPinIndex by mutableStateOf<Int?>(null)
    var suggestedPinName by mutableStateOf("")
    var customPinNameInput by mutableStateOf("")

    // Text input dialog
    var pendingTextCoords by mutableStateOf<Offset?>(null)
    /**
     * Null for a new text, and the list index of the text being edited as set by
     * openEditTextForIndex for texts that are not PDF replacements.
     */
    var editingTextIndex by mutableStateOf<Int?>(null)
    var textDialogInput by mutableStateOf("")
    var textDialogLayout by mutableStateOf("0")
    var textDialogHasBorder by mutableStateOf(true)
    var textDialogFillBg by mutableStateOf(false)
    var textDialogFillColorHex by mutableStateOf("#fef08a")


    // Inline Text Editing States
    var activeEditPdfTextItem by mutableStateOf<com.norvaza.app.model.PdfTextItem?>(null)
    var replaceTextInput by mutableStateOf("")
    var replaceFontSize by mutableIntStateOf(12)
    var replaceFontWeight by mutableStateOf("normal")
    var replaceTextColorHex by mutableStateOf("#0000cc")
    var replaceBgTransparent by mutableStateOf(true)
    var replaceBgColorHex by mutableStateOf("#ffffff")
    var replaceHasBorder by mutableStateOf(true)
    var replaceBorderColorHex by mutableStateOf("#0000cc")
    var replaceOrientation by mutableStateOf("0")

    // Ruler calibration
    var pendingCalibrationPxDist by mutableStateOf<Double?>(null)
    var calibrationMetersInput by mutableStateOf("1.0")

    // Photo capture inputs
    var pendingPhotoCoords by mutableStateOf<Offset?>(null)
    var pendingPhotoUri by mutableStateOf<Uri?>(null)
    var photoCaptionInput by mutableStateOf("")
    var photoActionMenuIndex by mutableStateOf<Int?>(null)
    var editingPhotoIndex by mutableStateOf<Int?>(null)
    var viewingPhotoIndex by mutableStateOf<Int?>(null)
    var viewingPhotoAnnotation by mutableStateOf<PhotoAnnotation?>(null)

    // "Save As New Blueprint" dialog inputs
    var showSaveAsDialog by mutableStateOf(false)
    var saveAsNameInput by mutableStateOf(initialSaveAsName)

    fun pushUndoSnapshot() {
        // The snapshot is taken before an edit is applied, as every caller does, so the top of
        // undoStack is the state that one undo returns to. performUndo and performRedo both rely
        // on this.
        undoStack.add(activePageAnnotations.deepCopy())
        // Keep the history bounded to the most recent 50 snapshots.
        if (undoStack.size > 50) {
            // Removing index 0 drops the oldest snapshot, so at most 50 undo steps are
            // available.
            undoStack.removeAt(0)
        }
        // A new edit starts a new branch, so the states that redo could still reach are dropped.
        redoStack.clear()
        // This stores the page as it was before the edit; the caller writes the edited page again
        // once it has changed it, as cloneSelectedElement and breakShapeAtPoint do.
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
    }
    /**
     * Example: with undoStack [A], current B and an empty redoStack, this leaves current A, an
     * empty undoStack and redoStack [B]; a following performRedo reverses it exactly.
     */
    fun performUndo() {
        // An empty undo stack means no edit has been snapshotted, and undo is a no-op.
        if (undoStack.isEmpty()) {
            return
        }
        // The state currently shown is not on undoStack, so undo saves a copy of it to redo. A
        // following redo returns to it.
        redoStack.add(activePageAnnotations.deepCopy())
        // The top entry is the state from before the latest edit, and it is the one that is
        // restored.
        val previousState = undoStack.removeAt(undoStack.lastIndex)
        // Restoring a copy rather than the stack entry itself means later edits to
        // activePageAnnotations cannot reach into any stored history.
        activePageAnnotations = previousState.deepCopy()
        // The stored page gets its own copy, separate from both activePageAnnotations and the
        // history entries.
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
        selectedElement = null
        redrawTrigger++
    }
    /**
     * Redo only has entries after an undo, because pushUndoSnapshot clears redoStack on every new
     * edit.
     */
    fun performRedo() {
        if (redoStack.isEmpty()) {
            return
        }
        // The state currently shown goes onto undoStack as a copy, the mirror of performUndo. A
        // following undo then returns to it and moves nextState straight back to redo.
        undoStack.add(activePageAnnotations.deepCopy())
        val nextState = redoStack.removeAt(redoStack.lastIndex)
        // Same copy-on-restore as in performUndo. The page being edited must stay independent
        // of every entry kept in history.
        activePageAnnotations = nextState.deepCopy()
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
        selectedElement = null
        redrawTrigger++
    }

    // Maps a screen point back into bitmap space: undo pan/zoom, then rotation, then mirroring
    fun screenToCanvasCoords(screenPt: Offset): Offset {
        val centerX = viewportSize.width / 2f + panOffsetX
        val centerY = viewportSize.height / 2f + panOffsetY
        val dx = (screenPt.x - centerX) / zoomScale
        val dy = (screenPt.y - centerY) / zoomScale
        val rad = (-rotationAngle * Math.PI / 180.0).toFloat()
        val rx = cos(rad) * dx - sin(rad) * dy
        val ry = sin(rad) * dx + cos(rad) * dy
        // Mirroring flips only the horizontal offset, after the rotation is undone, so it acts
        // along the bitmap's own axes.
        val mx = if (mirrorHorizontal) -rx else rx
        // Before a page bitmap exists, a 900 by 600 page is assumed so the mapping still returns a
        // point.
        val bmpW = bgBitmap?.width?.toFloat() ?: 900f
        val bmpH = bgBitmap?.height?.toFloat() ?: 600f
        return Offset(bmpW / 2f + mx, bmpH / 2f + ry)
    }

    /**
     * Returns a padded box around the element; it is null when the type is unknown or the index no
     * longer exists, for example after an undo shortened the list.
     */
    fun getElementBounds(sel: SelectedElementRef): RectF? = when (sel.type) {
        "pin" -> activePageAnnotations.pins.getOrNull(sel.index)?.let { pin ->
            BlueprintPdfEngine.computePinWorldBounds(pin)
        }
        "text" -> activePageAnnotations.texts.getOrNull(sel.index)?.let { t ->
            BlueprintPdfEngine.computeTextWorldBounds(t)
        }
        "photo" -> activePageAnnotations.photos.getOrNull(sel.index)?.let { ph ->
            BlueprintPdfEngine.computePhotoWorldBounds(ph)
        }
        "shape" -> activePageAnnotations.shapes.getOrNull(sel.index)?.let { sh ->
            if (sh.type == "circle") {
                // A circle is centred on (x, y) with its radius reaching (x2, y2), at least 12,
                // plus 8 of margin. Example: centre (100, 100) and edge (103, 104) give radius 5,
                // raised to 12, so the box runs from 80 to 120 on both axes.
                val r = hypot(sh.x2 - sh.x, sh.y2 - sh.y).coerceAtLeast(12f)
                RectF(sh.x - r - 8f, sh.y - r - 8f, sh.x + r + 8f, sh.y + r + 8f)
            } else {
                // Freeform shapes (and lines carrying points) are bounded by their points
                val usePts = sh.type in listOf("pen", "polygon") ||
                    (sh.type == "line" && !sh.points.isNullOrEmpty())
                // If a point-based shape has null or empty points, minOfOrNull yields null and the
                // box collapses onto (x, y) before the padding of 10 is added.
                val minX = if (usePts) sh.points?.minOfOrNull { it.x } ?: sh.x else minOf(sh.x, sh.x2)
                val maxX = if (usePts) sh.points?.maxOfOrNull { it.x } ?: sh.x else maxOf(sh.x, sh.x2)
                val minY = if (usePts) sh.points?.minOfOrNull { it.y } ?: sh.y else minOf(sh.y, sh.y2)
                val maxY = if (usePts) sh.points?.maxOfOrNull { it.y } ?: sh.y else maxOf(sh.y, sh.y2)
                RectF(minX - 10f, minY - 10f, maxX + 10f, 10f + maxY)
            }
        }
        else -> null
    }

    // Normalizes to 0..360 and, when snapping is on, pulls angles within 3° onto multiples of 45°
    fun applySoftAngleSnap(rawDeg: Float): Float {
        // Both modulo steps are needed because Kotlin's % keeps the sign of the dividend: -50 %
        // 360 is -50, adding 360 gives 310, and the second % brings an input of 10 back from 370
        // to 10.
        val norm = (rawDeg % 360f + 360f) % 360f
        if (!angleSnapEnabled) return norm
        // 360 is listed so that values just under a full turn, such as 358, also snap, and they
        // come back as 0. The cardinals are 45 apart, so at most one is within 3 degrees; 310
        // stays 310 because 315 is 5 away.
        val cardinals = floatArrayOf(0f, 45f, 90f, 135f, 180f, 225f, 270f, 315f, 360f)
        for (c in cardinals) {
            if (abs(norm - c) <= 3f) {
                return if (c == 360f) 0f else c
            }
        }
        return norm
    }

    /**
     * Unpadded geometry of a shape, unlike getElementBounds. The width and height floors, 16 or
     * twice a radius of at least 10 for circles, do not widen left, top, right or bottom, which
     * stay the true extent. The kind key carries the shape type, so only shapes of the same type
     * are compared as peers.
     */
    fun getShapeGeometry(sh: ShapeAnnotation, index: Int): ElementGeometry {
        val kindKey = "shape:${sh.type}"
        if (sh.type == "circle") {
            val r = hypot(sh.x2 - sh.x, sh.y2 - sh.y).coerceAtLeast(10f)
            return ElementGeometry(
                SelectedElementRef("shape", index), kindKey, sh.x, sh.y,
                sh.x - r, sh.y - r, sh.x + r, sh.y + r, r * 2f, r * 2f
            )
        }
        val usePts = sh.type in listOf("pen", "polygon") ||
            (sh.type == "line" && !sh.points.isNullOrEmpty())
        if (!usePts) {
            val left = minOf(sh.x, sh.x2)
            val right = maxOf(sh.x, sh.x2)
            val top = minOf(sh.y, sh.y2)
            val bottom = maxOf(sh.y, sh.y2)
            return ElementGeometry(
                SelectedElementRef("shape", index), kindKey, (left + right) / 2f,
                (top + bottom) / 2f, left, top, right, bottom,
                (right - left).coerceAtLeast(16f), (bottom - top).coerceAtLeast(16f)
            )
        }
        // With no points the geometry collapses to the point (x, y), and width and height take the
        // floor of 16.
        val pts = sh.points ?: emptyList()
        val left = pts.minOfOrNull { it.x } ?: sh.x
        val right = pts.maxOfOrNull { it.x } ?: sh.x
        val top = pts.minOfOrNull { it.y } ?: sh.y
        val bottom = pts.maxOfOrNull { it.y } ?: sh.y
        return ElementGeometry(
            SelectedElementRef("shape", index), kindKey, (left + right) / 2f,
            (top + bottom) / 2f, left, top, right, bottom,
            (right - left).coerceAtLeast(16f), (bottom - top).coerceAtLeast(16f)
        )
    }

    /**
     * Geometry used for snapping and cloning. The centre is the pin's or photo's own (x, y) rather
     * than the middle of its bounds, while text uses the middle of its bounds, and each kind has
     * its own minimum width and height. Pin kind keys include baseType, so pins of different base
     * types are separate kinds.
     */
    fun getElementGeometry(sel: SelectedElementRef): ElementGeometry? = when (sel.type) {
        "pin" -> activePageAnnotations.pins.getOrNull(sel.index)?.let { pin ->
            val r = BlueprintPdfEngine.computePinWorldBounds(pin)
            ElementGeometry(
                sel, "pin:" + pin.baseType, pin.x, pin.y, r.left, r.top, r.right, r.bottom,
                r.width().coerceAtLeast(32f), r.height().coerceAtLeast(32f)
            )
        }
        "text" -> activePageAnnotations.texts.getOrNull(sel.index)?.let { t ->
            val r = BlueprintPdfEngine.computeTextWorldBounds(t)
            ElementGeometry(
                sel, "text", r.centerX(), r.centerY(), r.left, r.top, r.right, r.bottom,
                r.width().coerceAtLeast(24f), r.height().coerceAtLeast(18f)
            )
        }
        "photo" -> activePageAnnotations.photos.getOrNull(sel.index)?.let { ph ->
            val r = BlueprintPdfEngine.computePhotoWorldBounds(ph)
            ElementGeometry(
                sel, "photo", ph.x, ph.y, r.left, r.top, r.right, r.bottom,
                r.width().coerceAtLeast(36f), r.height().coerceAtLeast(36f)
            )
        }
        "shape" -> activePageAnnotations.shapes.getOrNull(sel.index)?.let {
            getShapeGeometry(it, sel.index)
        }
        else -> null
    }

    // Holds the lookups that find geometry for elements of the same kind as a selected element,
    // the nearest axis-aligned candidate for snapping, and the search for the previous element
    // of the same kind.
    fun getAllSameTypeGeometries(
        excludeRef: SelectedElementRef?,
        kindKeyOverride: String? = null
    ): List<ElementGeometry> {
        // The kind comes from the override when given, otherwise from the geometry of excludeRef;
        // with neither, or with a stale excludeRef, the result is empty. With an override and a
        // null excludeRef nothing is excluded.
        val targetKind = kindKeyOverride ?: excludeRef?.let { getElementGeometry(it)?.kindKey } ?: return emptyList()
        
        return if (targetKind.startsWith("shape:")) {
            val shapeType = targetKind.removePrefix("shape:")
            activePageAnnotations.shapes.mapIndexedNotNull { i, sh ->
               if (excludeRef?.type == "shape" && excludeRef.index == i) return@mapIndexedNotNull null
               if (sh.type == shapeType) getShapeGeometry(sh, i) else null
            }
        } else if (targetKind.startsWith("pin:")) {
            val pinBase = targetKind.removePrefix("pin:")
            activePageAnnotations.pins.mapIndexedNotNull { i, p ->
                if (excludeRef?.type == "pin" && excludeRef.index == i) return@mapIndexedNotNull null
                if (p.baseType == pinBase) getElementGeometry(SelectedElementRef("pin", i)) else null
            }.ifEmpty {
                activePageAnnotations.pins.indices.mapNotNull { i ->
                    if (excludeRef?.type == "pin" && excludeRef.index == i) return@mapNotNull null
                    getElementGeometry(SelectedElementRef("pin", i))
                }
            }
        } else if (targetKind == "text") {
            // Texts and photos have a single kind each, so every other text or photo qualifies.
            activePageAnnotations.texts.indices.mapNotNull { i ->
               if (excludeRef?.type == "text" && excludeRef.index == i) return@mapNotNull null
               getElementGeometry(SelectedElementRef("text", i))
            }
        } else if (targetKind == "photo") {
            activePageAnnotations.photos.indices.mapNotNull { i ->
               if (excludeRef?.type == "photo" && excludeRef.index == i) return@mapNotNull null
               getElementGeometry(SelectedElementRef("photo", i))
            }
        } else {
            emptyList()
        }
    }

    /**
     * isHorizontal compares candidates by centre Y, as for a row, and otherwise by centre X, as
     * for a column. Returns the element to align with and every candidate on the same line (within
     * 3.5), or null when nothing lies within maxTol of the target on the compared axis.
     */
    fun findBestAxisAlignment(
        targetCx: Float,
        targetCy: Float,
        candidates: List<ElementGeometry>,
        isHorizontal: Boolean,
        maxTol: Float
    ): Pair<ElementGeometry, List<ElementGeometry>>? {
        if (targetCx.isInfinite() || targetCx.isNaN() || targetCy.isInfinite() || targetCy.isNaN()) return null
        if (candidates.isEmpty()) return null

        // Filter candidates within tolerance
        val withinTol = candidates.filter { c ->
            if (c.centerX.isInfinite() || c.centerX.isNaN() || c.centerY.isInfinite() || c.centerY.isNaN()) return@filter false
            val diff = if (isHorizontal) abs(c.centerY - targetCy) else abs(c.centerX - targetCx)
            diff <= maxTol
        }

        if (withinTol.isEmpty()) return null

        // Prioritize by how many peers have the same alignment line
        fun peers(a: ElementGeometry): Int {
            // The count includes the element itself, so a result of 2 or more means at least one
            // other candidate shares its line.
            return candidates.count { b ->
                if (isHorizontal) abs(b.centerY - a.centerY) <= 3.5f else abs(b.centerX - a.centerX) <= 3.5f
            }
        }

        // Score candidates: prefer multi-peer alignment and smaller distance
        fun score(a: ElementGeometry): Double {
            val diff = if (isHorizontal) abs(a.centerY - targetCy) else abs(a.centerX - targetCx)
            val distancePx = hypot((a.centerX - targetCx).toDouble(), (a.centerY - targetCy).toDouble())
            val p = peers(a)
            // A shared line earns 5 plus 0.25 per peer, counting at most 10 peers. The axis
            // difference is weighted by 1000 so it and this bonus decide, and straight-line
            // distance only breaks ties. Example with maxTol 4: a candidate 3 off with 3 peers
            // scores about (3 - 5.75) x 1000 = -2750 and beats a lone candidate 0.5 off, which
            // scores about 500.
            val multi = if (p >= 2) 5.0 + minOf(p, 10) * 0.25 else 0.0
            return (diff.toDouble() - multi) * 1_000.0 + distancePx * 1e-3
        }

        val bestCandidate = withinTol.minByOrNull { score(it) } ?: return null

        // Collect line peers
        val linePeers = candidates.filter { c ->
            if (isHorizontal) abs(c.centerY - bestCandidate.centerY) <= 3.5f
            else abs(c.centerX - bestCandidate.centerX) <= 3.5f
        }

        // The returned element is the peer on the winning line nearest the target, which need not
        // be the best-scoring one; on the compared axis it may lie up to 3.5 beyond maxTol from
        // the target.
        val nearestInLine = linePeers.minByOrNull { p ->
            hypot((p.centerX - targetCx).toDouble(), (p.centerY - targetCy).toDouble())
        } ?: bestCandidate

        return Pair(nearestInLine, linePeers)
    }

    fun findPreviousSameTypeGeometry(
        currentRef: SelectedElementRef?,
        kindKeyOverride: String? = null
    ): ElementGeometry? {
        // Same kind resolution as getAllSameTypeGeometries; with neither an override nor a
        // resolvable currentRef there is nothing to search for.
        val targetKind = kindKeyOverride ?: currentRef?.let { getElementGeometry(it)?.kindKey } ?: return null
        val currentGeom = currentRef?.let { getElementGeometry(it) }
        
        // Walk backwards on the active page, starting just before currentRef; the first matching
        // index ends the search even if it has no geometry
        val memberPrev = 
            if (targetKind.startsWith("shape:")) {
                val shapeType = targetKind.removePrefix("shape:")
                // If currentRef is not a shape, the walk starts from the last shape instead.
                val startIdx = if (currentRef?.type == "shape") currentRef.index - 1 else activePageAnnotations.shapes.lastIndex
                var found: ElementGeometry? = null
                for (i in startIdx downTo 0) {
                    val sh = activePageAnnotations.shapes.getOrNull(i)
                    if (sh != null && sh.type == shapeType) {
                        found = getShapeGeometry(sh, i)
                        break
                    }
                }
                found
            } else if (targetKind.startsWith("pin:")) {
                val pinBase = targetKind.removePrefix("pin:")
                val startIdx = if (currentRef?.type == "pin") currentRef.index - 1 else activePageAnnotations.pins.lastIndex
                var found: ElementGeometry? = null
                for (i in startIdx downTo 0) {
                    val p = activePageAnnotations.pins.getOrNull(i)
                    if (p != null && p.baseType == pinBase) {
                        found = getElementGeometry(SelectedElementRef("pin", i))
                        break
                    }
                }
                // This loop stops at its first in-range index, so the fallback is simply the pin
                // at startIdx when that index exists.
                if (found == null) {
                    // Fall back to the nearest earlier pin of any base type
                    for (i in startIdx downTo 0) {
                        if (i >= 0 && i < activePageAnnotations.pins.size) {
                            found = getElementGeometry(SelectedElementRef("pin", i))
                            break
                        }
                    }
                }
                found
            } else if (targetKind == "text") {
                val startIdx = if (currentRef?.type == "text") currentRef.index - 1 else activePageAnnotations.texts.lastIndex
                // Texts and photos have one kind each, so the previous one is just the entry at
                // startIdx. Example: for text 0, startIdx is -1, this yields null, and the spatial
                // fallback below decides.
                if (startIdx >= 0 && startIdx < activePageAnnotations.texts.size) getElementGeometry(SelectedElementRef("text", startIdx)) else null
            } else if (targetKind == "photo") {
                val startIdx = if (currentRef?.type == "photo") currentRef.index - 1 else activePageAnnotations.photos.lastIndex
                if (startIdx >= 0 && startIdx < activePageAnnotations.photos.size) getElementGeometry(SelectedElementRef("photo", startIdx)) else null
            } else null

        if (memberPrev != null) return memberPrev

        // Fall back to the spatially nearest element of the same kind on the active page
        val others = getAllSameTypeGeometries(currentRef, targetKind)
        if (others.isEmpty()) return null
        
        // With a known current position the closest same-kind element wins; otherwise the last one
        // listed does.
        if (currentGeom != null) {
             return others.minByOrNull {
                 hypot((it.centerX - currentGeom.centerX).toDouble(), (it.centerY - currentGeom.centerY).toDouble())
             }
        } else {
            return others.lastOrNull()
        }
    }

    /**
     * Moves an element in place without taking a snapshot, storing the page or bumping
     * redrawTrigger. cloneSelectedElement calls it after pushUndoSnapshot, so the move is undone
     * together with the clone. A stale index is ignored.
     */
    fun shiftElementBy(sel: SelectedElementRef, dx: Float, dy: Float) {
        when (sel.type) {
            "pin" -> activePageAnnotations.pins.getOrNull(sel.index)?.let { it.x += dx; it.y += dy }
            "text" -> activePageAnnotations.texts.getOrNull(sel.index)?.let { it.x += dx; it.y += dy }
            "photo" -> activePageAnnotations.photos.getOrNull(sel.index)?.let { it.x += dx; it.y += dy }
            "shape" -> activePageAnnotations.shapes.getOrNull(sel.index)?.let { sh ->
                sh.points?.forEach { pt -> pt.x += dx; pt.y += dy }
                // The end point and every point move together, so the stored corner values stay
                // consistent with the points.
                sh.x += dx; sh.y += dy; sh.x2 += dx; sh.y2 += dy
            }
        }
    }

    /**
     * Places a copy of the selected element one step on from it and selects the copy. The step
     * comes from the spacing to the previous element of the same kind.
     */
    fun cloneSelectedElement() {
        val sel = selectedElement ?: return
        val curGeo = getElementGeometry(sel) ?: return
        val prevGeo = findPreviousSameTypeGeometry(sel, curGeo.kindKey)

        // The snapshot comes before the alignment shift below, so a single undo removes both the
        // shift and the copy.
        pushUndoSnapshot()

        // Deterministic gridding & perfect-alignment math based on real row/column offsets
        var stepX = curGeo.width.coerceAtLeast(32f) + 24f
        var stepY = 0f
        if (prevGeo != null) {
            val rawDx = curGeo.centerX - prevGeo.centerX
            val rawDy = curGeo.centerY - prevGeo.centerY
            val dist = Math.hypot(rawDx.toDouble(), rawDy.toDouble()).toFloat()

            // A previous element less than 6 away counts as none, so the default step stays.
            if (dist >= 6f) {
                // Example of a row: previous centre (100, 200) and current (160, 205) give rawDx
                // 60 and rawDy 5, which select this branch. The current element moves up 5 to y
                // 200, and the copy goes 60 to the right, centred at (220, 200).
                if (abs(rawDy) <= 18f && abs(rawDx) > 12f) {
                    // Uniform row layout horizontally: align rigidly to previous row & space equally
                    if (abs(rawDy) > 0.05f) shiftElementBy(sel, 0f, -rawDy)
                    stepX = rawDx
                    stepY = 0f
                } else if (abs(rawDx) <= 18f && abs(rawDy) > 12f) {
                    // Uniform column layout vertically: align rigidly to previous column & space equally
                    if (abs(rawDx) > 0.05f) shiftElementBy(sel, -rawDx, 0f)
                    stepX = 0f
                    stepY = rawDy
                } else {
                    // The offset is near neither a row nor a column, so the copy repeats the
                    // diagonal offset as it is.
                    stepX = rawDx
                    stepY = rawDy
                }
            }
        }

        // Refresh current geometry after alignment snapping
        val updatedCurGeo = getElementGeometry(sel) ?: curGeo

        when (sel.type) {
            "pin" -> {
                activePageAnnotations.pins.getOrNull(sel.index)?.let { orig ->
                    // Bump identifier auto-increment
                    val regex = Regex("^(.*?)(\\d+)$")
                    val m = regex.find(orig.type)
                    val nextType = if (m != null) {
                        val prefix = m.groupValues[1]
                        val numVal = m.groupValues[2].toIntOrNull() ?: 1
                        "$prefix${numVal + 1}"
                    } else {
                        orig.type
                    }
                    val copy = orig.copy(
                        x = orig.x + stepX,
                        y = orig.y + stepY,
                        type = nextType
                    )
                    activePageAnnotations.pins.add(copy)
                    selectedElement = SelectedElementRef("pin", activePageAnnotations.pins.lastIndex)
                }
            }
            "text" -> {
                activePageAnnotations.texts.getOrNull(sel.index)?.let { orig ->
                    val copy = orig.copy(
                        x = orig.x + stepX,
                        y = orig.y + stepY,
                        isPdfReplacement = false
                    )
                    activePageAnnotations.texts.add(copy)
                    selectedElement = SelectedElementRef("text", activePageAnnotations.texts.lastIndex)
                }
            }
            "photo" -> {
                activePageAnnotations.photos.getOrNull(sel.index)?.let { orig ->
                    val copy = orig.copy(
                        x = orig.x + stepX,
                        y = orig.y + stepY
                    )
                    activePageAnnotations.photos.add(copy)
                    selectedElement = SelectedElementRef("photo", activePageAnnotations.photos.lastIndex)
                }
            }
            "shape" -> {
                activePageAnnotations.shapes.getOrNull(sel.index)?.let { orig ->
                    val copy = orig.copy(
                        x = orig.x + stepX,
                        y = orig.y + stepY,
                        x2 = orig.x2 + stepX,
                        y2 = orig.y2 + stepY,
                        points = orig.points?.map { pt -> Point2D(pt.x + stepX, pt.y + stepY) }?.toMutableList()
                    )
                    activePageAnnotations.shapes.add(copy)
                    selectedElement = SelectedElementRef("shape", activePageAnnotations.shapes.lastIndex)
                }
            }
        }

        // Perfect row/column centre alignment projection check against other elements in the chain
        selectedElement?.let { ref ->
            val newGeo = getElementGeometry(ref) ?: return@let
            // The guide is a row when the step is at least as wide as it is tall, which includes
            // the default horizontal step.
            val isHoriz = stepY.let { abs(it) <= abs(stepX) }
            val candidates = getAllSameTypeGeometries(ref, newGeo.kindKey)

            // Tolerance here is 4. The guide only describes the alignment; nothing here moves the
            // copy onto it.
            val bestMatch = findBestAxisAlignment(newGeo.centerX, newGeo.centerY, candidates, isHoriz, 4f)
            // Without a match, the source element itself becomes the guide target and its only
            // peer.
            val refGeo = bestMatch?.first ?: updatedCurGeo
            val peerGuides = bestMatch?.second ?: listOf(updatedCurGeo)
            // This is the straight-line distance between the copy's centre and the guide target's
            // centre.
            val mathDeviation = Math.hypot(
                (newGeo.centerX - refGeo.centerX).toDouble(),
                (newGeo.centerY - refGeo.centerY).toDouble()
            ).toFloat()

            smartAlignmentGuide =
                SmartAlignmentGuide(
                    targetGeo = refGeo,
                    snapCX = newGeo.centerX,
                    snapCY = newGeo.centerY,
                    snapLeft = newGeo.left,
                    snapTop = newGeo.top,
                    snapRight = newGeo.right,
                    snapBottom = newGeo.bottom,
                    isHorizontal = isHoriz,
                    isSnapped = true,
                    deviationPx = mathDeviation,
                    peerGeometries = peerGuides
                )
        }

        selectionManipMode = SelectionManipMode.MOVE
        // Stores the page after the clone; the snapshot above still holds the state from before
        // it.
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
        redrawTrigger++
    }

    /**
     * Returns the element nearest a canvas point that wins by priority. Photos are tested first,
     * then pins, texts and shapes, and within each list the highest index is tried first, so later
     * entries win overlaps.
     */
    fun findElementAtCoords(pt: Offset): SelectedElementRef? {
        // The tolerance grows as the view zooms out but is clamped: zoom 1 gives 24, zoom 2 gives
        // 12 raised to 18, and zoom 0.5 gives 48 capped at 44.
        val hitTol = (24f / zoomScale.coerceAtLeast(0.25f)).coerceIn(18f, 44f)
        
        // Priority hit testing: Photos -> Pins -> Texts -> Shapes

        // 1. Photos
        for (i in activePageAnnotations.photos.indices.reversed()) {
            val ph = activePageAnnotations.photos[i]
            val r = BlueprintPdfEngine.computePhotoWorldBounds(ph)
            // The element's rotation relative to the view is undone by rotating the point about
            // the element's (x, y), so the unrotated bounds can be tested directly; pins and texts
            // use the same step.
            val relRot = ph.rotation - rotationAngle
            val rad = (-relRot * Math.PI / 180.0).toFloat()
            val ux = ph.x; val uy = ph.y
            val localX = ux + cos(rad) * (pt.x - ux) - sin(rad) * (pt.y - uy)
            val localY = uy + sin(rad) * (pt.x - ux) + cos(rad) * (pt.y - uy)
            if (localX in (r.left - hitTol)..(r.right + hitTol) && localY in (r.top - hitTol)..(r.bottom + hitTol)) {
                return SelectedElementRef("photo", i)
            }
        }

        // 2. Pins
        for (i in activePageAnnotations.pins.indices.reversed()) {
            val pin = activePageAnnotations.pins[i]
            val r = BlueprintPdfEngine.computePinWorldBounds(pin)
            val relRot = pin.rotation - rotationAngle
            val rad = (-relRot * Math.PI / 180.0).toFloat()
            val ux = pin.x; val uy = pin.y
            val localX = ux + cos(rad) * (pt.x - ux) - sin(rad) * (pt.y - uy)
            val localY = uy + sin(rad) * (pt.x - ux) + cos(rad) * (pt.y - uy)
            if (localX in (r.left - hitTol)..(r.right + hitTol) && localY in (r.top - hitTol)..(r.bottom + hitTol)) {
                return SelectedElementRef("pin", i)
            }
        }

        // 3. Texts
        for (i in activePageAnnotations.texts.indices.reversed()) {
            val t = activePageAnnotations.texts[i]
            val r = BlueprintPdfEngine.computeTextWorldBounds(t)
            // PDF replacement texts pivot on their (x, y); other texts pivot on the centre of
            // their bounds.
            val ux = if (t.isPdfReplacement) t.x else r.centerX()
            val uy = if (t.isPdfReplacement) t.y else r.centerY()
            val relRot = t.rotation - rotationAngle
            val rad = (-relRot * Math.PI / 180.0).toFloat()
            val localX = ux + cos(rad) * (pt.x - ux) - sin(rad) * (pt.y - uy)
            val localY = uy + sin(rad) * (pt.x - ux) + cos(rad) * (pt.y - uy)
            if (localX in (r.left - hitTol)..(r.right + hitTol) && localY in (r.top - hitTol)..(r.bottom + hitTol)) {
                return SelectedElementRef("text", i)
            }
        }

        // 4. Shapes
        for (i in activePageAnnotations.shapes.indices.reversed()) {
            val sh = activePageAnnotations.shapes[i]
            // A line with 3 or more points is tested as a closed outline, including the edge from
            // the last point back to the first.
            val isPoly = sh.type == "polygon" || (sh.type == "line" && (sh.points?.size ?: 0) >= 3)
            if (isPoly) {
                val pts = sh.points
                if (pts != null) {
                    val minX = pts.minOfOrNull { it.x } ?: sh.x
                    val maxX = pts.maxOfOrNull { it.x } ?: sh.x2
                    val minY = pts.minOfOrNull { it.y } ?: sh.y
                    val maxY = pts.maxOfOrNull { it.y } ?: sh.y2
                    val cx = (minX + maxX) / 2f
                    val cy = (minY + maxY) / 2f
                    // Polygons are turned back about the centre of their points' box by their own
                    // rotation.
                    val rad = (-sh.rotation * Math.PI / 180.0).toFloat()
                    val localX = cx + cos(rad) * (pt.x - cx) - sin(rad) * (pt.y - cy)
                    val localY = cy + sin(rad) * (pt.x - cx) + cos(rad) * (pt.y - cy)
                    val localPt = Offset(localX, localY)

                    var onEdge = false
                    for (j in pts.indices) {
                        val j2 = (j + 1) % pts.size
                        val dist = distToSegment(localX, localY, pts[j].x, pts[j].y, pts[j2].x, pts[j2].y)
                        if (dist <= hitTol) { onEdge = true; break }
                    }
                    // A tap counts when it is near any edge or anywhere inside, so filled and
                    // outline polygons are hit the same way.
                    if (onEdge || isPointInPolygon(localPt, pts)) {
                        return SelectedElementRef("shape", i)
                    }
                }
            } else if (sh.type == "line" || sh.type == "arrow" || sh.type == "ruler") {
                val dSeg = distToSegment(pt.x, pt.y, sh.x, sh.y, sh.x2, sh.y2)
                if (dSeg <= hitTol) return SelectedElementRef("shape", i)
            } else if (sh.type == "pen") {
                val pts = sh.points
                if (pts != null) {
                    // Pen strokes test only the segments between consecutive points; a stroke with
                    // one point has no segment and cannot be hit.
                    for (j in 0 until pts.size - 1) {
                        val dist = distToSegment(pt.x, pt.y, pts[j].x, pts[j].y, pts[j + 1].x, pts[j + 1].y)
                        if (dist <= hitTol) return SelectedElementRef("shape", i)
                    }
                }
            } else if (sh.type == "circle") {
                val rx = Math.hypot((sh.x2 - sh.x).toDouble(), (sh.y2 - sh.y).toDouble()).toFloat()
                val dCenter = Math.hypot((pt.x - sh.x).toDouble(), (pt.y - sh.y).toDouble()).toFloat()
                // Circles count as discs: anything within the radius plus tolerance of the centre
                // is a hit, not just the outline.
                if (dCenter <= rx + hitTol) return SelectedElementRef("shape", i)
            } else {
                // Every other shape type is tested against the box of its two corner points, with
                // the shape's rotation undone about the box centre.
                val minX = minOf(sh.x, sh.x2); val maxX = maxOf(sh.x, sh.x2)
                val minY = minOf(sh.y, sh.y2); val maxY = maxOf(sh.y, sh.y2)
                val cx = (minX + maxX) / 2f; val cy = (minY + maxY) / 2f
                val rad = (-sh.rotation * Math.PI / 180.0).toFloat()
                val localX = cx + cos(rad) * (pt.x - cx) - sin(rad) * (pt.y - cy)
                val localY = cy + sin(rad) * (pt.x - cx) + cos(rad) * (pt.y - cy)
                if (localX in (minX - hitTol)..(maxX + hitTol) && localY in (minY - hitTol)..(maxY + hitTol)) {
                    return SelectedElementRef("shape", i)
                }
            }
        }

        return null
    }

    // Ray-casting test; near-horizontal edges use a tiny divisor to avoid division by zero
    private fun isPointInPolygon(pt: Offset, pts: List<Point2D>): Boolean {
        if (pts.size < 3) return false
        var inside = false
        var j = pts.size - 1
        for (i in pts.indices) {
            val xi = pts[i].x; val yi = pts[i].y
            val xj = pts[j].x; val yj = pts[j].y
            val denom = if (abs(yj - yi) > 1e-5f) yj - yi else 1e-5f
            // Each edge that straddles the horizontal through pt and crosses it to the right of pt
            // flips the result. Example: for the square (0,0), (10,0), (10,10), (0,10) and pt
            // (5,5), only the right edge crosses at x 10 > 5, so one flip gives inside.
            if (((yi > pt.y) != (yj > pt.y)) && (pt.x < (xj - xi) * (pt.y - yi) / denom + xi)) {
                inside = !inside
            }
            j = i
        }
        return inside
    }

    /**
     * Only plain two-point lines are searched, and maxDist is inclusive. With <=, the last
     * endpoint examined at the best distance wins, which is on the lower-index shape because the
     * walk runs backwards. Returns null if nothing is within maxDist.
     */
    fun findNearestLineEndpoint(pt: Offset, maxDist: Float, excludePt: Offset? = null): Offset? {
        var bestPt: Offset? = null
        var bestDist = maxDist
        val shapes = activePageAnnotations.shapes
        for (i in shapes.indices.reversed()) {
            val sh = shapes[i]
            if (sh.type == "line" && (sh.points == null || sh.points!!.isEmpty())) {
                listOf(
                    Offset(sh.x, sh.y),
                    Offset(sh.x2, sh.y2),
                ).forEach { ep ->
                    if (excludePt == null || kotlin.math.hypot(
                            (ep.x - excludePt.x).toDouble(),
                            (ep.y - excludePt.y).toDouble(),
                        ) >= 3.0
                    ) {
                        val d = kotlin.math.hypot(
                            (pt.x - ep.x).toDouble(),
                            (pt.y - ep.y).toDouble(),
                        ).toFloat()
                        if (d <= bestDist) {
                            bestDist = d
                            bestPt = ep
                        }
                    }
                }
            }
        }
        return bestPt
    }

    // --- Closable line loop ---
    /**
     * Corner where the lines through p1→p2 and p3→p4 meet, if it lies near both p2 and p3;
     * otherwise p2.
     */
    private fun computeCornerVertex(
        p1: Offset, p2: Offset,
        p3: Offset, p4: Offset,
        maxSnapDist: Float,
    ): Offset {
        // Closed chain case: p2 == p3 is the shared explicit vertex — return it directly.
        if (kotlin.math.hypot((p2.x - p3.x).toDouble(), (p2.y - p3.y).toDouble()) <= 3.0) {
            return p2
        }
        val d1x = p2.x - p1.x; val d1y = p2.y - p1.y
        val d2x = p4.x - p3.x; val d2y = p4.y - p3.y
        // The cross product of the two directions is zero for parallel lines, so the intersection
        // is only computed when it clearly differs from zero.
        val denom = d1x * d2y - d1y * d2x
        if (kotlin.math.abs(denom) > 1e-3f) {
            // t places the intersection on the first line. Example: p1 (0,0), p2 (98,0), p3
            // (100,2) and p4 (100,50) give denom 4704 and t about 1.02, so the corner is (100, 0),
            // 2 from both p2 and p3. With maxSnapDist 10 the limit is 13, and that corner is
            // returned.
            val t = ((p3.x - p1.x) * d2y - (p3.y - p1.y) * d2x) / denom
            val ix = p1.x + t * d1x; val iy = p1.y + t * d1y
            // Only snap to the intersection if it's close to the given endpoints
            val distToP2 = kotlin.math.hypot((ix - p2.x).toDouble(), (iy - p2.y).toDouble()).toFloat()
            val distToP3 = kotlin.math.hypot((ix - p3.x).toDouble(), (iy - p3.y).toDouble()).toFloat()
            if (distToP2 <= maxSnapDist * 1.3f && distToP3 <= maxSnapDist * 1.3f) {
                return Offset(ix, iy)
            }
        }
        // Fallback for parallel/collinear hits or far-away non-adjacent segments
        return p2
    }

    /**
     * Find a sequence of possibly multiple existing lines that form a closed polygon
     * when connected with the provided `newStartPt` and `newEndPt`.
     * Returns a [ClosedLineLoopMatch] if a valid loop is found with doubled area > 120.
     */
    internal fun findClosableLineLoop(
        newStartPt: Offset,
        newEndPt: Offset,
        cornerTol: Float,
        closeTol: Float,
        excludeShapeIndex: Int = -1,
    ): ClosedLineLoopMatch? {
        // The new line must be at least 10 long before any loop is sought.
        if (kotlin.math.hypot(
                (newEndPt.x - newStartPt.x).toDouble(),
                (newEndPt.y - newStartPt.y).toDouble(),
            ) < 10.0
        ) return null

        // A line shape used in a given direction, from start to end
        class DirectedSeg(val index: Int, val start: Offset, val end: Offset)

        // candidates: (shape index, start point, end point) of each plain line
        val candidates = mutableListOf<Triple<Int, Offset, Offset>>()
        val shapes = activePageAnnotations.shapes
        for (i in shapes.indices.reversed()) {
            if (i == excludeShapeIndex) continue
            val sh = shapes[i]
            if (sh.type != "line" || (sh.points != null && !sh.points.isNullOrEmpty())) continue
            val pA = Offset(sh.x, sh.y)
            val pB = Offset(sh.x2, sh.y2)
            if (kotlin.math.hypot((pB.x - pA.x).toDouble(), (pB.y - pA.y).toDouble()) > 4.0) {
                candidates.add(Triple(i, pA, pB))
            }
        }
        // At least two existing lines are needed, since a closing chain must have two or more
        // segments.
        if (candidates.size < 2) return null

        var bestChain: List<DirectedSeg>? = null
        var bestScore = Float.MAX_VALUE

        // Helper: compute double area of a polygon given its vertices
        fun polygonDoubleArea(pts: List<Offset>): Float {
            if (pts.size < 3) return 0f
            var sum = 0f
            for (i in pts.indices) {
                val p1 = pts[i]
                val p2 = pts[(i + 1) % pts.size]
                sum += (p1.x * p2.y - p2.x * p1.y)
            }
            return kotlin.math.abs(sum)
        }

        // DFS to find the closing chain back to newStartPt
        fun dfs(currentChainReversed: List<DirectedSeg>, usedIndices: Set<Int>) {
            // Try to close the loop: newEndPt connects to the start of current first segment
            val curFirstSeg = currentChainReversed.last()
            // The chain is built backwards from newStartPt. The list's last segment is the one
            // furthest along, and its start is the open end still to be joined. Each segment is
            // stored in the direction that runs toward newStartPt.
            val openStart = curFirstSeg.start

            if (currentChainReversed.size >= 2) {
                val closeDist = kotlin.math.hypot(
                    (newEndPt.x - openStart.x).toDouble(),
                    (newEndPt.y - openStart.y).toDouble(),
                ).toFloat()

                // The chain closes when its open end reaches newEndPt, completing the loop of new
                // line, chain, and back to newStartPt.
                if (closeDist <= closeTol) {
                    // Preview and test area
                    val forwardChain = currentChainReversed.asReversed()
                    val previewPts = forwardChain.map { it.start } + newStartPt
                    val area2 = polygonDoubleArea(previewPts)
                    // The doubled area must exceed 120, an area of 60, so thin or degenerate loops
                    // are rejected.
                    if (area2 > 120f) {
                        // Score: smaller is better (closer closing point and longer chain)
                        val score = closeDist - (forwardChain.size.coerceAtMost(8) * 1.5f)
                        if (score < bestScore) {
                            bestScore = score
                            bestChain = forwardChain
                        }
                    }
                }
            }

            // Chains stop growing at 16 segments, which bounds the depth of the search;
            // usedIndices keeps each line to one use per chain.
            if (currentChainReversed.size >= 16) return // Limit chain length

            // Search other candidates to continue the chain
            for ((candIdx, pA, pB) in candidates) {
                if (usedIndices.contains(candIdx)) continue

                // Check candidate connecting to openStart
                val dToB = kotlin.math.hypot(
                    (openStart.x - pB.x).toDouble(),
                    (openStart.y - pB.y).toDouble(),
                ).toFloat()
                val dToA = kotlin.math.hypot(
                    (openStart.x - pA.x).toDouble(),
                    (openStart.y - pA.y).toDouble(),
                ).toFloat()

                // A candidate joins by its nearer end within cornerTol, with B chosen on a tie,
                // and is oriented so that this end becomes the segment's end.
                if (dToB <= cornerTol && dToB <= dToA) {
                    val newSeg = DirectedSeg(candIdx, pA, pB)
                    dfs(currentChainReversed + newSeg, usedIndices + candIdx)
                } else if (dToA <= cornerTol) {
                    val newSeg = DirectedSeg(candIdx, pB, pA)
                    dfs(currentChainReversed + newSeg, usedIndices + candIdx)
                }
            }
        }

        // Start search from each possible candidate adjacent to newStartPt
        for ((candIdx, pA, pB) in candidates) {
            val dEndB = kotlin.math.hypot(
                (newStartPt.x - pB.x).toDouble(),
                (newStartPt.y - pB.y).toDouble(),
            ).toFloat()
            val dEndA = kotlin.math.hypot(
                (newStartPt.x - pA.x).toDouble(),
                (newStartPt.y - pA.y).toDouble(),
            ).toFloat()

            // Both orientations can seed a search when both ends of a short line are near
            // newStartPt, since the second test is not an else.
            if (dEndB <= cornerTol && dEndB <= dEndA) {
                dfs(listOf(DirectedSeg(candIdx, pA, pB)), setOf(candIdx))
            }
            if (dEndA <= cornerTol) {
                dfs(listOf(DirectedSeg(candIdx, pB, pA)), setOf(candIdx))
            }
        }

        // Vertices follow the forward chain: the corner at newEndPt, then the corners between
        // consecutive segments, then the corner back at newStartPt, which is built against the
        // line from newStartPt to the first corner. That gives one vertex more than the chain has
        // segments.
        val matched = bestChain ?: return null
        val vertices = mutableListOf<Offset>()
        // Vertices: corner after the new line, corners between chain segments, corner back to the new line
        val firstStart = computeCornerVertex(
            newStartPt,
            newEndPt,
            matched.first().start,
            matched.first().end,
            cornerTol
        )
        vertices.add(firstStart)
        for (i in 0 until matched.lastIndex) {
            vertices.add(
                computeCornerVertex(
                    matched[i].start,
                    matched[i].end,
                    matched[i + 1].start,
                    matched[i + 1].end,
                    cornerTol
                )
            )
        }
        val lastCorner = computeCornerVertex(
            matched.last().start,
            matched.last().end,
            newStartPt,
            firstStart,
            cornerTol
        )
        vertices.add(lastCorner)

        return ClosedLineLoopMatch(
            matched.map { it.index },
            vertices,
            lastCorner,
            firstStart
        )
    }

    /**
     * Replace a closable loop with one polygon. [extraShapeIndexToRemove], if given, is
     * removed as well.
     * Returns the new polygon's index in activePageAnnotations.shapes.
     */
    internal fun mergeClosedLineLoopIntoPolygon(
        loop: ClosedLineLoopMatch,
        colorHex: String,
        filled: Boolean,
        strokeWidth: Float,
        userId: Int?,
        extraShapeIndexToRemove: Int? = null,
    ): Int {
        val removeSet = (loop.shapeIndices + listOfNotNull(extraShapeIndexToRemove)).toSet()
        val pageShapes = activePageAnnotations.shapes.filterIndexed { idx, _ ->
            idx !in removeSet
        }.toMutableList()
        val polyPoints = loop.vertices.map { Point2D(it.x, it.y) }.toMutableList()
        val polyMinX = polyPoints.minOfOrNull { it.x } ?: 0f
        val polyMaxX = polyPoints.maxOfOrNull { it.x } ?: 0f
        val polyMinY = polyPoints.minOfOrNull { it.y } ?: 0f
        val polyMaxY = polyPoints.maxOfOrNull { it.y } ?: 0f
        pageShapes.add(
            ShapeAnnotation(
                type = "polygon",
                x = polyMinX, y = polyMinY,
                x2 = polyMaxX, y2 = polyMaxY,
                points = polyPoints,
                color = colorHex,
                fill = filled,
                lineWidth = strokeWidth,
                userId = userId,
            )
        )
        // A new PageAnnotations is assigned rather than the list being edited in place, which
        // replaces the observed state value.
        activePageAnnotations = activePageAnnotations.copy(shapes = pageShapes)
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
        return activePageAnnotations.shapes.lastIndex
    }

    /**
     * Picks the PDF text item whose padded box contains the point and whose centre is nearest.
     */
    fun findPdfTextItemAtCoords(pt: Offset): PdfTextItem? {
        var closest: PdfTextItem? = null
        var minDist = Float.MAX_VALUE
        
        // Reverse order so that on equal distance the topmost rendered item wins
        currentPdfTextItems.asReversed().forEach { it ->
            // Transform pt into the local space of the text item by rotating by -angleRad
            val dx = pt.x - it.x
            val dy = pt.y - it.y
            // Rotating by minus the item's angle puts the point in the item's frame, where x runs
            // along the text from its (x, y) and the text occupies fontHeight above it, toward
            // negative y.
            val localX = kotlin.math.cos(-it.angleRad).toFloat() * dx - kotlin.math.sin(-it.angleRad).toFloat() * dy
            val localY = kotlin.math.sin(-it.angleRad).toFloat() * dx + kotlin.math.cos(-it.angleRad).toFloat() * dy

            val pad = 28f // Padding area for easy selection

            val left = -pad
            val right = it.width + pad
            val top = -it.fontHeight - pad
            val bottom = pad

            if (localX in left..right && localY in top..bottom) {
                val cx = it.width / 2f
                val cy = it.fontHeight / 2f
                // The centre sits at (width / 2, -fontHeight / 2), hence localY plus cy. Example:
                // an unrotated item at (100, 200), 80 wide and 10 high, with a tap at (140, 196)
                // gives local (40, -4), which is inside and 1 from the centre.
                val currentDist = kotlin.math.hypot((localX - cx).toDouble(), (localY + cy).toDouble()).toFloat()
                // Strict < keeps the first item visited on a tie, which is the last one in the
                // list.
                if (currentDist < minDist) {
                    minDist = currentDist
                    closest = it
                }
            }
        }
        return closest
    }

    /**
     * Fills the replace fields from a PDF text item and makes it the active edit. Detected
     * properties are cached on the item itself, so detection runs at most once per item, and not
     * at all while no background bitmap exists.
     */
    fun openPdfTextReplaceModal(item: PdfTextItem) {
        val bmp = bgBitmap
        // Detect cell properties from the background only when not known yet.
        val props = item.cellProps ?: bmp?.let { pdfEngine.detectCellProperties(it, item) }
        item.cellProps = props

        activeEditPdfTextItem = item
        replaceTextInput = item.str
        // Font size is clamped to 6..64 for the editor, so a size of 4 opens as 6.
        replaceFontSize = item.fontSize.coerceIn(6, 64)
        replaceFontWeight = item.fontWeight

        // Text color defaults to blue when unknown.
        replaceTextColorHex = props?.textColor ?: "#0000cc"
        replaceBgColorHex = props?.bgColor?.takeIf { it != "transparent" } ?: "#ffffff"
        // An item opened from an existing replacement text takes its transparency from the
        // detected background; raw PDF text always starts transparent.
        replaceBgTransparent = if (item.existingAnnotationIndex != null) {
            props?.bgColor == "transparent"
        } else {
            true // Default for PDF layout text: transparent background
        }
        replaceHasBorder = props?.hasBorder ?: true
        replaceBorderColorHex = props?.borderColor ?: "#ff3b30"

        // Orientation is the item's angle in degrees as text, or "column" for column layout, the
        // same encoding openEditTextForIndex uses for textDialogLayout.
        replaceOrientation = if (item.layout != "column") item.angleDeg.toString() else "column"
    }

    // ── Pin tracker name generator ────────────────────────────────────────────
    fun computeSuggestedPinName(baseType: String): String {
        // 1. Identify matching baseType and type prefix from the MOST RECENTLY placed matching pin
        val base = if (baseType == "Standard Pin") "Pin" else baseType
        var activePrefix = "$base "
        var maxNum = 0
        val regex = "^(.*?)(\\d+)$".toRegex()
        
        // The newest matching pin that ends in a number sets the prefix, so a series whose names
        // were changed continues under its new prefix.
        for (p in activePageAnnotations.pins.asReversed()) {
            if (p.baseType == base || p.type.startsWith(base)) {
                val m = regex.find(p.type)
                if (m != null) {
                    activePrefix = m.groupValues[1]
                    break 
                }
            }
        }
        // 2. Locate highest number in this active prefix group
        for (p in activePageAnnotations.pins) {
            // Only names made of the prefix followed by digits count; any other name under the
            // prefix gives a null number and is ignored.
            if (p.type.startsWith(activePrefix, ignoreCase = true)) {
                val numPart = p.type.removePrefix(activePrefix).toIntOrNull()
                if (numPart != null && numPart > maxNum) {
                    maxNum = numPart
                }
            }
        }
        return activePrefix + (maxNum + 1)
    }

    fun preparePinPlacement(coords: Offset) {
        editingPinIndex = null // Placing new, not editing existing
        // Recompute from the current annotations each time so the next free number is suggested.
        suggestedPinName = computeSuggestedPinName(selectedPinBaseType)
        customPinNameInput = "" // Custom name starts empty
        pendingPinCoords = coords
    }

    fun openEditPinForIndex(idx: Int) {
        val existing = activePageAnnotations.pins.getOrNull(idx) ?: return
        editingPinIndex = idx
        // Maps the stored base "Pin" back to the menu label, the reverse of
        // computeSuggestedPinName.
        selectedPinBaseType = if (existing.baseType == "Pin") "Standard Pin" else existing.baseType
        suggestedPinName = existing.type
        customPinNameInput = existing.type
        // Editing a pin also changes the shared drawing colour to the pin's colour.
        drawColorHex = existing.color
        pendingPinCoords = Offset(existing.x, existing.y)
    }

    fun openEditTextForIndex(idx: Int) {
        val existing = activePageAnnotations.texts.getOrNull(idx) ?: return
        // PDF replacement texts open the replace modal instead of the text dialog. Their list
        // index is passed as existingAnnotationIndex, and fontSize doubles as the height.
        if (existing.isPdfReplacement) {
            // PDF text edit mode
            openPdfTextReplaceModal(PdfTextItem(
                str = existing.text, x = existing.x, y = existing.y,
                width = existing.origWidth, fontSize = existing.fontSize, fontHeight = existing.fontSize.toFloat(),
                fontWeight = existing.fontWeight, angleRad = Math.toRadians(existing.rotation.toDouble()),
                angleDeg = existing.origRotation, layout = existing.layout, existingAnnotationIndex = idx
            ))
        } else {
            editingTextIndex = idx
            textDialogInput = existing.text
            // Layout is the rotation as text, or "column", matching the encoding of
            // replaceOrientation.
            textDialogLayout = if (existing.layout != "column") existing.rotation.toString() else "column"
            textDialogHasBorder = existing.hasBorder
            val hasBg = !existing.bgColor.isNullOrBlank() && existing.bgColor != "transparent"
            textDialogFillBg = hasBg
            // Without a background, the previous fill colour is left as it was.
            if (hasBg) {
                textDialogFillColorHex = existing.bgColor!!
            }
            // The shared text size and drawing colour take the text's values.
            textFontSize = existing.fontSize
            drawColorHex = existing.color
            pendingTextCoords = Offset(existing.x, existing.y)
        }
    }

    fun openEditPhotoForIndex(idx: Int) {
        val existing = activePageAnnotations.photos.getOrNull(idx) ?: return
        editingPhotoIndex = idx
        photoCaptionInput = existing.caption
        pendingPhotoUri = null // keep existing
        pendingPhotoCoords = Offset(existing.x, existing.y)
    }

    /**
     * Breaks shapes apart at the tapped point:
     * - first try an endpoint cluster (joined lines): every endpoint at the joint is pulled back along its line;
     * - then try a corner vertex of a rect/polygon/triangle: the shape is replaced by its edges as lines,
     *   opened at that vertex;
     * - finally the nearest edge: a gap is cut into it and the remaining edges become separate lines.
     * A snapshot is pushed for undo before changing anything. Returns false if nothing was hit.
     */
    fun breakShapeAtPoint(tapPt: Offset): Boolean {
        // At zoom 1 the edge tolerance is 30 and the endpoint tolerance 26; at zoom 2 they become
        // 15 and 13, raised to 18 and 16.
        val hitTol = (30f / zoomScale.coerceAtLeast(0.25f)).coerceIn(18f, 60f)
        val jointHitTol = (26f / zoomScale.coerceAtLeast(0.25f)).coerceIn(16f, 48f)
        data class SegEndpointRef(
            val shapeIdx: Int,
            val isP1: Boolean,
            val pt: Offset
        )

        val allLineEndpoints = mutableListOf<SegEndpointRef>()
        activePageAnnotations.shapes.forEachIndexed { idx, sh ->
            if (sh.type in listOf("line", "arrow", "ruler") && sh.points.isNullOrEmpty()) {
                allLineEndpoints.add(SegEndpointRef(idx, true, Offset(sh.x, sh.y)))
                allLineEndpoints.add(SegEndpointRef(idx, false, Offset(sh.x2, sh.y2)))
            }
        }
        // Joined endpoints (e.g. L-shape joint or cross): pull each endpoint back from the joint.
        var bestJointPt: Offset? = null
        var bestJointDist = Float.MAX_VALUE
        var bestJointCluster: List<SegEndpointRef> = emptyList()
        for (ep in allLineEndpoints) {
            val dTap = hypot((ep.pt.x - tapPt.x).toDouble(), (ep.pt.y - tapPt.y).toDouble()).toFloat()
            if (dTap > jointHitTol) continue
            if (dTap >= bestJointDist) continue
            // Endpoints within 6 of the candidate form its cluster. The two ends of a single line
            // do not make a joint, so at least two distinct shapes are required.
            val cluster = allLineEndpoints.filter {
                hypot((it.pt.x - ep.pt.x).toDouble(), (it.pt.y - ep.pt.y).toDouble()) <= 6.0
            }
            if (cluster.map { it.shapeIdx }.toSet().size >= 2) {
                bestJointDist = dTap
                bestJointPt = ep.pt
                bestJointCluster = cluster
            }
        }
        if (bestJointPt != null && bestJointCluster.isNotEmpty()) {
            pushUndoSnapshot()
            val desiredPull = (16f / zoomScale.coerceAtLeast(0.25f)).coerceIn(10f, 28f)
            var snapHint: Offset? = null
            for (ref in bestJointCluster) {
                val sh = activePageAnnotations.shapes.getOrNull(ref.shapeIdx) ?: continue
                val segLen = hypot((sh.x2 - sh.x).toDouble(), (sh.y2 - sh.y).toDouble()).toFloat()
                if (segLen < 4f) continue
                val pull = desiredPull.coerceAtMost(segLen * 0.32f)
                val ux = (sh.x2 - sh.x) / segLen
                val uy = (sh.y2 - sh.y) / segLen
                if (ref.isP1) {
                    sh.x += ux * pull; sh.y += uy * pull
                    // The first moved end becomes lastLineEnd, so a following line can continue
                    // from it.
                    snapHint = snapHint ?: Offset(sh.x, sh.y)
                } else {
                    sh.x2 -= ux * pull; sh.y2 -= uy * pull
                    snapHint = snapHint ?: Offset(sh.x2, sh.y2)
                }
            }
            selectedElement = null
            smartAlignmentGuide = null
            if (snapHint != null) lastLineEnd = snapHint
            allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
            redrawTrigger++
            return true
        }

        // 2) Corner vertex break: replace the polygon by its edges as lines, opened at the tapped vertex.
        var bestCornerShapeIdx = -1
        var bestCornerVertexIdx = -1
        var bestCornerEdges: List<Pair<Offset, Offset>> = emptyList()
        var bestCornerDist = Float.MAX_VALUE
        for (sIdx in activePageAnnotations.shapes.indices.reversed()) {
            val sh = activePageAnnotations.shapes[sIdx]
            // Only rects, polygons and triangles can be opened at a corner.
            if (sh.type !in listOf("rect", "polygon", "triangle")) continue
            val edges = extractShapeEdges(sh)
            if (edges.size < 3) continue
            for (vIdx in edges.indices) {
                val vPt = edges[vIdx].first
                val d = hypot((vPt.x - tapPt.x).toDouble(), (vPt.y - tapPt.y).toDouble()).toFloat()
                if (d > jointHitTol || d >= bestCornerDist) continue
                bestCornerDist = d; bestCornerShapeIdx = sIdx; bestCornerVertexIdx = vIdx; bestCornerEdges = edges
            }
        }
        if (bestCornerShapeIdx >= 0) {
            val origShape = activePageAnnotations.shapes[bestCornerShapeIdx]
            val strokeW = if (origShape.lineWidth > 0f) origShape.lineWidth else 3f
            val desiredPull = (16f / zoomScale.coerceAtLeast(0.25f)).coerceIn(10f, 28f)
            // Edge i starts at vertex i, so the tapped vertex's outgoing edge has its index and
            // its incoming edge the one before, wrapping from 0 to the last.
            val prevEdgeIdx = (bestCornerVertexIdx - 1 + bestCornerEdges.size) % bestCornerEdges.size
            val newSegs = mutableListOf<ShapeAnnotation>()
            var snapHint: Offset? = null
            for (eIdx in bestCornerEdges.indices) {
                var (ea, eb) = bestCornerEdges[eIdx]
                val segLen = hypot((eb.x - ea.x).toDouble(), (eb.y - ea.y).toDouble()).toFloat()
                // Edges shorter than 2 are dropped from the result.
                if (segLen < 2f) continue
                val ux = (eb.x - ea.x) / segLen; val uy = (eb.y - ea.y) / segLen
                val pull = desiredPull.coerceAtMost(segLen * 0.32f)
                // Both edges at the tapped corner are shortened there, which leaves a gap at the
                // vertex.
                if (eIdx == bestCornerVertexIdx) {
                    ea = Offset(ea.x + ux * pull, ea.y + uy * pull); snapHint = ea
                } else if (eIdx == prevEdgeIdx) {
                    eb = Offset(eb.x - ux * pull, eb.y - uy * pull)
                }
                // Edges are already in page coordinates with the shape's rotation applied, so each
                // line is written unrotated and unfilled, keeping the colour, stroke width and
                // userId.
                newSegs.add(ShapeAnnotation("line", ea.x, ea.y, eb.x, eb.y, null, origShape.color, false, "0", 0f, strokeW, origShape.userId))
            }
            // The snapshot is taken only now, after the new lines have been built without touching
            // the page.
            pushUndoSnapshot()
            activePageAnnotations.shapes.removeAt(bestCornerShapeIdx)
            activePageAnnotations.shapes.addAll(newSegs)
            selectedElement = null; smartAlignmentGuide = null
            if (snapHint != null) lastLineEnd = snapHint
            allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
            redrawTrigger++
            return true
        }

        // 3) Edge break: cut a gap into the edge nearest to the tap.
        var bestShapeIdx = -1
        var bestEdgeIdx = -1
        var bestEdges: List<Pair<Offset, Offset>> = emptyList()
        var bestDist = Float.MAX_VALUE
        var bestT = 0.5f
        // Shapes that extractShapeEdges cannot split, such as circles and pens, yield no edges and
        // are passed over.
        for (sIdx in activePageAnnotations.shapes.indices.reversed()) {
            val sh = activePageAnnotations.shapes[sIdx]
            val edges = extractShapeEdges(sh)
            if (edges.isEmpty()) continue
            for (eIdx in edges.indices) {
                val (a, b) = edges[eIdx]
                val dx = b.x - a.x; val dy = b.y - a.y
                val lenSq = dx * dx + dy * dy
                if (lenSq < 1f) continue
                // t is the tapped point's projection onto the edge, clamped to the edge's ends.
                val t = (((tapPt.x - a.x) * dx + (tapPt.y - a.y) * dy) / lenSq).coerceIn(0f, 1f)
                val projX = a.x + t * dx; val projY = a.y + t * dy
                val d = hypot((tapPt.x - projX).toDouble(), (tapPt.y - projY).toDouble()).toFloat()
                if (d <= hitTol && d < bestDist) {
                    bestDist = d; bestShapeIdx = sIdx; bestEdgeIdx = eIdx; bestEdges = edges; bestT = t
                }
            }
        }
        if (bestShapeIdx < 0) return false
        val origShape = activePageAnnotations.shapes[bestShapeIdx]
        val (a, b) = bestEdges[bestEdgeIdx]
        val edgeLen = hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble()).toFloat()
        if (edgeLen < 1f) return false
        val desiredGap = (28f / zoomScale.coerceAtLeast(0.25f)).coerceIn(16f, 48f)
        // Example at zoom 1: an edge 100 long tapped at t 0.5 gets a gap of 28, leaving pieces
        // 0..36 and 64..100. An edge under 14 loses its whole length, and on a longer edge the gap
        // may not exceed 45% of it.
        val actualGap = if (edgeLen < 14f) edgeLen else desiredGap.coerceAtMost(edgeLen * 0.45f)
        val halfGap = actualGap / 2f
        val ux = (b.x - a.x) / edgeLen; val uy = (b.y - a.y) / edgeLen
        val distFromA = bestT * edgeLen
        val end1Dist = (distFromA - halfGap).coerceAtLeast(0f)
        val start2Dist = (distFromA + halfGap).coerceAtMost(edgeLen)
        val newSegments = mutableListOf<ShapeAnnotation>()
        val strokeW = if (origShape.lineWidth > 0f) origShape.lineWidth else 3f
        for (eIdx in bestEdges.indices) {
            if (eIdx == bestEdgeIdx) continue
            val (ea, eb) = bestEdges[eIdx]
            newSegments.add(ShapeAnnotation("line", ea.x, ea.y, eb.x, eb.y, null, origShape.color, false, "0", 0f, strokeW, origShape.userId))
        }
        var gapSnapPt: Offset? = null
        // Pieces of 4 or less are not kept, so a gap near an end leaves only one piece.
        if (end1Dist > 4f) {
            val g1 = Offset(a.x + ux * end1Dist, a.y + uy * end1Dist)
            // The piece from a keeps a ruler's type; an arrow stays an arrow only on the piece
            // that ends at b.
            val segType1 = if (origShape.type == "ruler") "ruler" else "line"
            newSegments.add(ShapeAnnotation(segType1, a.x, a.y, g1.x, g1.y, null, origShape.color, false, "0", 0f, strokeW, origShape.userId))
            gapSnapPt = g1
        }
        if (edgeLen - start2Dist > 4f) {
            val g2 = Offset(a.x + ux * start2Dist, a.y + uy * start2Dist)
            val segType2 = when (origShape.type) {
                "arrow" -> "arrow"
                "ruler" -> "ruler"
                else -> "line"
            }
            newSegments.add(ShapeAnnotation(segType2, g2.x, g2.y, b.x, b.y, null, origShape.color, false, "0", 0f, strokeW, origShape.userId))
            // lastLineEnd goes to the gap end of the first piece, or of the second when the first
            // was dropped.
            if (gapSnapPt == null) gapSnapPt = g2
        }
        pushUndoSnapshot()
        activePageAnnotations.shapes.removeAt(bestShapeIdx)
        activePageAnnotations.shapes.addAll(newSegments)
        selectedElement = null; smartAlignmentGuide = null
        if (gapSnapPt != null) lastLineEnd = gapSnapPt
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
        redrawTrigger++
        return true
    }

    /** Rotate a single point around (cx,cy) by deg degrees. */
    private fun rotateAround(pt: Offset, cx: Float, cy: Float, deg: Float): Offset {
        // A zero angle returns the point unchanged.
        if (deg == 0f) return pt
        val rad = (deg * Math.PI / 180.0).toFloat()
        val dx = pt.x - cx; val dy = pt.y - cy
        return Offset(cx + dx * cos(rad) - dy * sin(rad), cy + dx * sin(rad) + dy * cos(rad))
    }

    // Splits a shape into its outline edges in page coordinates, with the shape's rotation applied.
    private fun extractShapeEdges(sh: ShapeAnnotation): List<Pair<Offset, Offset>> {
        val pts = sh.points
        if (sh.type in listOf("line", "arrow", "ruler") && pts.isNullOrEmpty()) {
            return listOf(Offset(sh.x, sh.y) to Offset(sh.x2, sh.y2))
        } else if (sh.type == "polygon" && !pts.isNullOrEmpty() && pts.size >= 3) {
            // Polygons rotate about the centre of their points' box.
            val minX = pts.minOf { it.x }
            val maxX = pts.maxOf { it.x }
            val minY = pts.minOf { it.y }
            val maxY = pts.maxOf { it.y }
            val cx = (minX + maxX) / 2f
            val cy = (minY + maxY) / 2f
            val worldPts = pts.map { pt -> rotateAround(Offset(pt.x, pt.y), cx, cy, sh.rotation) }
            return worldPts.indices.map { i -> worldPts[i] to worldPts[(i + 1) % worldPts.size] }
        } else if (sh.type == "rect") {
            val minX = minOf(sh.x, sh.x2)
            val maxX = maxOf(sh.x, sh.x2)
            val minY = minOf(sh.y, sh.y2)
            val maxY = maxOf(sh.y, sh.y2)
            val cx = (minX + maxX) / 2f
            val cy = (minY + maxY) / 2f
            // Corners run top-left, top-right, bottom-right, bottom-left, so edge i starts at
            // corner i.
            val corners = listOf(
                Offset(minX, minY), Offset(maxX, minY), Offset(maxX, maxY), Offset(minX, maxY)
            ).map { pt -> rotateAround(pt, cx, cy, sh.rotation) }
            return corners.indices.map { i -> corners[i] to corners[(i + 1) % 4] }
        } else if (sh.type == "triangle") {
            var minX = minOf(sh.x, sh.x2); var maxX = maxOf(sh.x, sh.x2)
            var minY = minOf(sh.y, sh.y2); var maxY = maxOf(sh.y, sh.y2)
            var w = maxX - minX; var h = maxY - minY
            // A triangle drawn nearly flat, under 5 high, gets a height of w x 0.866 centred on
            // its y; one under 5 wide gets a width of h x 1.155 centred on its x. Example: a drag
            // 100 wide and 0 high gives a triangle 86.6 high.
            if (h < 5f && w >= 5f) { h = w * 0.866f; minY = minOf(sh.y, sh.y2) - h / 2f; maxY = minY + h }
            if (w < 5f && h >= 5f) { w = h * 1.155f; minX = minOf(sh.x, sh.x2) - w / 2f; maxX = minX + w }
            val cx = minX + w / 2f; val cy = minY + h / 2f
            val screenAngle = sh.orientation.toIntOrNull() ?: 0
            // The orientation is taken relative to the view rotation. Example: orientation "90"
            // with rotationAngle 90 gives 0, the apex at top centre; 90 puts it at the right, 180
            // at the bottom, 270 at the left, and any other value falls back to the top.
            val angle = (screenAngle - rotationAngle + 360) % 360
            val rawVerts = when (angle) {
                90   -> listOf(Offset(maxX, cy), Offset(minX, maxY), Offset(minX, minY))
                180  -> listOf(Offset(cx, maxY), Offset(minX, minY), Offset(maxX, minY))
                270  -> listOf(Offset(minX, cy), Offset(maxX, minY), Offset(maxX, maxY))
                else -> listOf(Offset(cx, minY), Offset(maxX, maxY), Offset(minX, maxY))
            }
            val verts = rawVerts.map { pt -> rotateAround(pt, cx, cy, sh.rotation) }
            return verts.indices.map { i -> verts[i] to verts[(i + 1) % 3] }
        }
        // Circles, pens and lines with points have no edges here.
        return emptyList()
    }

    /**
     * Swaps the two ends of a selected plain line, arrow or ruler; any other selection changes
     * nothing and takes no snapshot.
     */
    fun flipSelectedLine() {
        val sel = selectedElement ?: return
        if (sel.type != "shape") return
        val sh = activePageAnnotations.shapes.getOrNull(sel.index) ?: return
        if (sh.type in listOf("line", "arrow", "ruler") && sh.points.isNullOrEmpty()) {
            pushUndoSnapshot()
            activePageAnnotations.shapes[sel.index] = sh.copy(x = sh.x2, y = sh.y2, x2 = sh.x, y2 = sh.y)
            allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
            redrawTrigger++
        }
    }

    /**
     * Chooses what to load for a photo, in this order: the override URI, an existing local file,
     * an http or https string, a parsed content or file URI, an existing file at the URL path, or
     * the path joined to baseUrl. It returns an empty string when neither an override nor a usable
     * annotation source exists.
     */
    fun resolvePhotoModel(photoAnn: PhotoAnnotation?, overrideUri: Uri? = null): Any {
        if (overrideUri != null) return overrideUri
        if (photoAnn == null) return ""
        if (!photoAnn.localPath.isNullOrBlank()) {
            val f = java.io.File(photoAnn.localPath)
            if (f.exists()) return f
        }
        val rawUrl = photoAnn.url.trim()
        if (rawUrl.isBlank()) return ""
        return when {
            rawUrl.startsWith("http://") || rawUrl.startsWith("https://") -> rawUrl
            rawUrl.startsWith("content://") || rawUrl.startsWith("file://") -> Uri.parse(rawUrl)
            else -> {
                val file = File(rawUrl)
                if (file.exists()) file else {
                    // Leading slashes are trimmed, so the join adds the only slash between baseUrl
                    // and the path. Without a baseUrl the raw string is returned as it is.
                    if (baseUrl.isNotBlank()) "$baseUrl/${rawUrl.trimStart('/')}" else rawUrl
                }
            }
        }
    }
}
