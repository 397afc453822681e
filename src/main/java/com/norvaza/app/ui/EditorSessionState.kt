package com.norvaza.app.ui

import android.graphics.Bitmap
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
import com.norvaza.app.model.SelectionManipMode
import com.norvaza.app.pdf.BlueprintPdfEngine

// Observable state for the PDF view, the drawing tools, the text and pin
// dialogs, the photo and calibration inputs, and the save-as dialog.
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
     * -1 matches no page, since pages are numbered from 1, so the first check against currentPage
     * always finds the text items stale.
     */
    var pdfTextLoadedForPage by mutableIntStateOf(-1)
    var viewportSize by mutableStateOf(IntSize.Zero)

    // Map containing annotations for each document page individually: <PageNumber, PageAnnotations>
    val allPagesAnnotations = mutableStateMapOf<Int, PageAnnotations>().apply {
        // Entries are copied once at construction, so later changes to the caller's map are not
        // seen here.
        putAll(initialAnnotations)
    }

    /**
     * Starts empty and is not filled from allPagesAnnotations here, even when that map already
     * holds page 1.
     */
    var activePageAnnotations by mutableStateOf(PageAnnotations())

    // Counter used to force a canvas redraw
    var redrawTrigger by mutableIntStateOf(0)

    /**
     * The undo and redo stacks hold whole PageAnnotations snapshots, and being state lists, any UI
     * reading their size recomposes on push or pop.
     */
    val undoStack = mutableStateListOf<PageAnnotations>()
    val redoStack = mutableStateListOf<PageAnnotations>()

    // Pan & Zoom state parameters
    var zoomScale by mutableFloatStateOf(1.0f)
    var initialFitScale by mutableFloatStateOf(1.0f)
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
    var selectedPinBaseType by mutableStateOf("Standard Pin")
    var triangleOrientation by mutableStateOf("0")
    var continuousLineMode by mutableStateOf(false)
    /**
     * Null means there is no previous line end to continue from.
     */
    var lastLineEnd by mutableStateOf<Offset?>(null)
    var rulerTotalMeters by mutableStateOf(0.0)


    // Scale calibration parameters
    var scaleRatio by mutableStateOf<Double?>(initialScaleRatio)
    var isCalibratingScale by mutableStateOf(false)

    // Text Tool Settings
    var textFontSize by mutableIntStateOf(16)
    var textLayoutMode by mutableStateOf("0")
    var textHasBorder by mutableStateOf(true)
    var textFillColorHex by mutableStateOf("#fef08a")

    // Selection State
    var selectedElement by mutableStateOf<Any?>(null)
    var selectionManipMode by mutableStateOf(SelectionManipMode.MOVE)

    // Snapping State helpers
    var angleSnapEnabled by mutableStateOf(true)
    var smartAlignmentGuide by mutableStateOf<Any?>(null)
    var activeSealSnapPoint by mutableStateOf<Offset?>(null)

    // Magnifying Loupe UX state
    var loupeScreenPt by mutableStateOf<Offset?>(null)
    var loupeCanvasPt by mutableStateOf<Offset?>(null)

    var inProgressShape by mutableStateOf<Any?>(null)

    var highlightUserId by mutableStateOf<String?>(null)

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
    var editingPinIndex by mutableStateOf<Int?>(null)
    var suggestedPinName by mutableStateOf("")
    var customPinNameInput by mutableStateOf("")

    // Text input dialog
    var pendingTextCoords by mutableStateOf<Offset?>(null)
    var editingTextIndex by mutableStateOf<Int?>(null)
    var textDialogInput by mutableStateOf("")
    var textDialogLayout by mutableStateOf("0")
    var textDialogHasBorder by mutableStateOf(true)
    var textDialogFillBg by mutableStateOf(false)
    /**
     * This is separate from textFillColorHex, so changing one leaves the other as it is.
     */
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
    /**
     * Kept as raw text, so parsing it to meters can fail and must be handled.
     */
    var calibrationMetersInput by mutableStateOf("1.0")

    // Photo capture inputs
    var pendingPhotoCoords by mutableStateOf<Offset?>(null)
    var pendingPhotoUri by mutableStateOf<String?>(null)
    var photoCaptionInput by mutableStateOf("")
    var photoActionMenuIndex by mutableStateOf<Int?>(null)
    var editingPhotoIndex by mutableStateOf<Int?>(null)
    var viewingPhotoIndex by mutableStateOf<Int?>(null)
    var viewingPhotoAnnotation by mutableStateOf<Any?>(null)

    // "Save As New Blueprint" dialog inputs
    var showSaveAsDialog by mutableStateOf(false)
    /**
     * Seeded once from the constructor argument.
     */
    var saveAsNameInput by mutableStateOf(initialSaveAsName)
}
