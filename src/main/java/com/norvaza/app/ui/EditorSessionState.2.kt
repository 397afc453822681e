package com.norvaza.app.ui

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.PdfTextItem
import com.norvaza.app.model.PhotoAnnotation
import com.norvaza.app.model.SelectionManipMode
import com.norvaza.app.model.ShapeAnnotation

// Editor session state: the backing state holders and accessors for the editor's dialogs,
// menus, pending inputs and selection, together with the undo and redo history operations.
private class EditorSessionState(
    private val allPagesAnnotations: SnapshotStateMap<Int, PageAnnotations>,
    private val undoStack: SnapshotStateList<PageAnnotations>,
    private val redoStack: SnapshotStateList<PageAnnotations>,
    private val rulerTotalMetersState: MutableState<Double>,
    private val scaleRatioState: MutableState<Double?>,
    private val isCalibratingScaleState: MutableState<Boolean>,
    private val textFontSizeState: MutableIntState,
    private val textLayoutModeState: MutableState<String>,
    private val textHasBorderState: MutableState<Boolean>,
    private val textFillColorHexState: MutableState<String>,
    private val selectedElementState: MutableState<SelectedElementRef?>,
    private val selectionManipModeState: MutableState<SelectionManipMode>,
    private val angleSnapEnabledState: MutableState<Boolean>,
    private val smartAlignmentGuideState: MutableState<SmartAlignmentGuide?>,
    private val activeSealSnapPointState: MutableState<Offset?>,
    private val loupeScreenPtState: MutableState<Offset?>,
    private val loupeCanvasPtState: MutableState<Offset?>,
    private val inProgressShapeState: MutableState<ShapeAnnotation?>,
    private val highlightUserIdState: MutableState<Int?>,
    private val showHistoryPanelState: MutableState<Boolean>,
    private val showHamburgerMenuState: MutableState<Boolean>,
    private val showNewBlueprintDialogState: MutableState<Boolean>,
    private val newBlueprintNameInputState: MutableState<String>,
    private val showOpenBlueprintDialogState: MutableState<Boolean>,
    private val showBottomToolsMenuState: MutableState<Boolean>,
    private val bottomColorMenuExpandedState: MutableState<Boolean>,
    private val bottomWidthMenuExpandedState: MutableState<Boolean>,
    private val bottomPinMenuExpandedState: MutableState<Boolean>,
    private val bottomFontSizeMenuExpandedState: MutableState<Boolean>,
    private val pendingPinCoordsState: MutableState<Offset?>,
    private val editingPinIndexState: MutableState<Int?>,
    private val suggestedPinNameState: MutableState<String>,
    private val customPinNameInputState: MutableState<String>,
    private val pendingTextCoordsState: MutableState<Offset?>,
    private val editingTextIndexState: MutableState<Int?>,
    private val textDialogInputState: MutableState<String>,
    private val textDialogLayoutState: MutableState<String>,
    private val textDialogHasBorderState: MutableState<Boolean>,
    private val textDialogFillBgState: MutableState<Boolean>,
    private val textDialogFillColorHexState: MutableState<String>,
    private val activeEditPdfTextItemState: MutableState<PdfTextItem?>,
    private val replaceTextInputState: MutableState<String>,
    private val replaceFontSizeState: MutableIntState,
    private val replaceFontWeightState: MutableState<String>,
    private val replaceTextColorHexState: MutableState<String>,
    private val replaceBgTransparentState: MutableState<Boolean>,
    private val replaceBgColorHexState: MutableState<String>,
    private val replaceHasBorderState: MutableState<Boolean>,
    private val replaceBorderColorHexState: MutableState<String>,
    private val replaceOrientationState: MutableState<String>,
    private val pendingCalibrationPxDistState: MutableState<Double?>,
    private val calibrationMetersInputState: MutableState<String>,
    private val pendingPhotoCoordsState: MutableState<Offset?>,
    private val pendingPhotoUriState: MutableState<Uri?>,
    private val photoCaptionInputState: MutableState<String>,
    private val photoActionMenuIndexState: MutableState<Int?>,
    private val editingPhotoIndexState: MutableState<Int?>,
    private val viewingPhotoIndexState: MutableState<Int?>,
    private val viewingPhotoAnnotationState: MutableState<PhotoAnnotation?>,
    private val showSaveAsDialogState: MutableState<Boolean>,
    private val saveAsNameInputState: MutableState<String>,
) {
    // Each property below reads and writes its backing Compose state holder. Setting a value
    // therefore notifies any composition or snapshot observer that read it, and the class itself
    // keeps no separate copy.
    var rulerTotalMeters: Double
        get() = rulerTotalMetersState.value
        set(value) {
            rulerTotalMetersState.value = value
        }
    var scaleRatio: Double?
        get() = scaleRatioState.value
        set(value) {
            scaleRatioState.value = value
        }
    var isCalibratingScale: Boolean
        get() = isCalibratingScaleState.value
        set(value) {
            isCalibratingScaleState.value = value
        }
    // The Int values go through MutableIntState.intValue, which stores a primitive Int rather than
    // a boxed value.
    var textFontSize: Int
        get() = textFontSizeState.intValue
        set(value) {
            textFontSizeState.intValue = value
        }
    var textLayoutMode: String
        get() = textLayoutModeState.value
        set(value) {
            textLayoutModeState.value = value
        }
    var textHasBorder: Boolean
        get() = textHasBorderState.value
        set(value) {
            textHasBorderState.value = value
        }
    var textFillColorHex: String
        get() = textFillColorHexState.value
        set(value) {
            textFillColorHexState.value = value
        }
    // selectedElement is reset to null by performUndo and performRedo, so a selection never
    // survives a history step.
    var selectedElement: SelectedElementRef?
        get() = selectedElementState.value
        set(value) {
            selectedElementState.value = value
        }
    var selectionManipMode: SelectionManipMode
        get() = selectionManipModeState.value
        set(value) {
            selectionManipModeState.value = value
        }
    var angleSnapEnabled: Boolean
        get() = angleSnapEnabledState.value
        set(value) {
            angleSnapEnabledState.value = value
        }
    var smartAlignmentGuide: SmartAlignmentGuide?
        get() = smartAlignmentGuideState.value
        set(value) {
            smartAlignmentGuideState.value = value
        }
    var activeSealSnapPoint: Offset?
        get() = activeSealSnapPointState.value
        set(value) {
            activeSealSnapPointState.value = value
        }
    var loupeScreenPt: Offset?
        get() = loupeScreenPtState.value
        set(value) {
            loupeScreenPtState.value = value
        }
    var loupeCanvasPt: Offset?
        get() = loupeCanvasPtState.value
        set(value) {
            loupeCanvasPtState.value = value
        }
    // inProgressShape is held apart from the page annotations and is not touched by the undo or
    // redo operations.
    var inProgressShape: ShapeAnnotation?
        get() = inProgressShapeState.value
        set(value) {
            inProgressShapeState.value = value
        }
    var highlightUserId: Int?
        get() = highlightUserIdState.value
        set(value) {
            highlightUserIdState.value = value
        }
    var showHistoryPanel: Boolean
        get() = showHistoryPanelState.value
        set(value) {
            showHistoryPanelState.value = value
        }
    var showHamburgerMenu: Boolean
        get() = showHamburgerMenuState.value
        set(value) {
            showHamburgerMenuState.value = value
        }
    var showNewBlueprintDialog: Boolean
        get() = showNewBlueprintDialogState.value
        set(value) {
            showNewBlueprintDialogState.value = value
        }
    var newBlueprintNameInput: String
        get() = newBlueprintNameInputState.value
        set(value) {
            newBlueprintNameInputState.value = value
        }
    var showOpenBlueprintDialog: Boolean
        get() = showOpenBlueprintDialogState.value
        set(value) {
            showOpenBlueprintDialogState.value = value
        }
    var showBottomToolsMenu: Boolean
        get() = showBottomToolsMenuState.value
        set(value) {
            showBottomToolsMenuState.value = value
        }
    var bottomColorMenuExpanded: Boolean
        get() = bottomColorMenuExpandedState.value
        set(value) {
            bottomColorMenuExpandedState.value = value
        }
    var bottomWidthMenuExpanded: Boolean
        get() = bottomWidthMenuExpandedState.value
        set(value) {
            bottomWidthMenuExpandedState.value = value
        }
    var bottomPinMenuExpanded: Boolean
        get() = bottomPinMenuExpandedState.value
        set(value) {
            bottomPinMenuExpandedState.value = value
        }
    var bottomFontSizeMenuExpanded: Boolean
        get() = bottomFontSizeMenuExpandedState.value
        set(value) {
            bottomFontSizeMenuExpandedState.value = value
        }
    var pendingPinCoords: Offset?
        get() = pendingPinCoordsState.value
        set(value) {
            pendingPinCoordsState.value = value
        }
    var editingPinIndex: Int?
        get() = editingPinIndexState.value
        set(value) {
            editingPinIndexState.value = value
        }
    var suggestedPinName: String
        get() = suggestedPinNameState.value
        set(value) {
            suggestedPinNameState.value = value
        }
    var customPinNameInput: String
        get() = customPinNameInputState.value
        set(value) {
            customPinNameInputState.value = value
        }
    var pendingTextCoords: Offset?
        get() = pendingTextCoordsState.value
        set(value) {
            pendingTextCoordsState.value = value
        }
    var editingTextIndex: Int?
        get() = editingTextIndexState.value
        set(value) {
            editingTextIndexState.value = value
        }
    var textDialogInput: String
        get() = textDialogInputState.value
        set(value) {
            textDialogInputState.value = value
        }
    var textDialogLayout: String
        get() = textDialogLayoutState.value
        set(value) {
            textDialogLayoutState.value = value
        }
    var textDialogHasBorder: Boolean
        get() = textDialogHasBorderState.value
        set(value) {
            textDialogHasBorderState.value = value
        }
    var textDialogFillBg: Boolean
        get() = textDialogFillBgState.value
        set(value) {
            textDialogFillBgState.value = value
        }
    var textDialogFillColorHex: String
        get() = textDialogFillColorHexState.value
        set(value) {
            textDialogFillColorHexState.value = value
        }
    var activeEditPdfTextItem: PdfTextItem?
        get() = activeEditPdfTextItemState.value
        set(value) {
            activeEditPdfTextItemState.value = value
        }
    var replaceTextInput: String
        get() = replaceTextInputState.value
        set(value) {
            replaceTextInputState.value = value
        }
    var replaceFontSize: Int
        get() = replaceFontSizeState.intValue
        set(value) {
            replaceFontSizeState.intValue = value
        }
    var replaceFontWeight: String
        get() = replaceFontWeightState.value
        set(value) {
            replaceFontWeightState.value = value
        }
    var replaceTextColorHex: String
        get() = replaceTextColorHexState.value
        set(value) {
            replaceTextColorHexState.value = value
        }
    var replaceBgTransparent: Boolean
        get() = replaceBgTransparentState.value
        set(value) {
            replaceBgTransparentState.value = value
        }
    var replaceBgColorHex: String
        get() = replaceBgColorHexState.value
        set(value) {
            replaceBgColorHexState.value = value
        }
    var replaceHasBorder: Boolean
        get() = replaceHasBorderState.value
        set(value) {
            replaceHasBorderState.value = value
        }
    var replaceBorderColorHex: String
        get() = replaceBorderColorHexState.value
        set(value) {
            replaceBorderColorHexState.value = value
        }
    var replaceOrientation: String
        get() = replaceOrientationState.value
        set(value) {
            replaceOrientationState.value = value
        }
    var pendingCalibrationPxDist: Double?
        get() = pendingCalibrationPxDistState.value
        set(value) {
            pendingCalibrationPxDistState.value = value
        }
    var calibrationMetersInput: String
        get() = calibrationMetersInputState.value
        set(value) {
            calibrationMetersInputState.value = value
        }
    var pendingPhotoCoords: Offset?
        get() = pendingPhotoCoordsState.value
        set(value) {
            pendingPhotoCoordsState.value = value
        }
    var pendingPhotoUri: Uri?
        get() = pendingPhotoUriState.value
        set(value) {
            pendingPhotoUriState.value = value
        }
    var photoCaptionInput: String
        get() = photoCaptionInputState.value
        set(value) {
            photoCaptionInputState.value = value
        }
    var photoActionMenuIndex: Int?
        get() = photoActionMenuIndexState.value
        set(value) {
            photoActionMenuIndexState.value = value
        }
    var editingPhotoIndex: Int?
        get() = editingPhotoIndexState.value
        set(value) {
            editingPhotoIndexState.value = value
        }
    var viewingPhotoIndex: Int?
        get() = viewingPhotoIndexState.value
        set(value) {
            viewingPhotoIndexState.value = value
        }
    var viewingPhotoAnnotation: PhotoAnnotation?
        get() = viewingPhotoAnnotationState.value
        set(value) {
            viewingPhotoAnnotationState.value = value
        }
    var showSaveAsDialog: Boolean
        get() = showSaveAsDialogState.value
        set(value) {
            showSaveAsDialogState.value = value
        }
    var saveAsNameInput: String
        get() = saveAsNameInputState.value
        set(value) {
            saveAsNameInputState.value = value
        }
    fun pushUndoSnapshot() {
        // The snapshot is taken after an edit has been applied, so the top of undoStack always
        // mirrors activePageAnnotations. performUndo and performRedo both rely on this.
        undoStack.add(activePageAnnotations.deepCopy())
        // Keep the history bounded to the most recent 50 snapshots.
        if (undoStack.size > 50) {
            // Removing index 0 drops the oldest snapshot, and the next entry becomes the new
            // baseline. With 50 entries kept and the bottom one never undone, at most 49 undo
            // steps are available.
            undoStack.removeAt(0)
        }
        // A new edit starts a fresh branch of history. Replaying entries left over from earlier
        // undos would overwrite this edit, so they are discarded.
        redoStack.clear()
        // The per-page map gets its own deepCopy result rather than the activePageAnnotations
        // reference. The map entry and the history entry are therefore never the same object as
        // the active page.
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
    }
    fun performUndo() {
        // The bottom entry is the baseline state and is never undone.
        if (undoStack.size <= 1) {
            return
        }
        // The top entry is the state currently shown, so undo moves it to redo rather than
        // restoring it. The entry beneath it is the one that is restored.
        val currentState = undoStack.removeAt(undoStack.lastIndex)
        redoStack.add(currentState)
        // previousState stays on undoStack as the new top. This keeps the rule that the top
        // mirrors the active page.
        val previousState = undoStack.last()
        // Restoring a copy rather than the stack entry itself means later edits to
        // activePageAnnotations cannot reach into the stored history.
        activePageAnnotations = previousState.deepCopy()
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
        // The selection could refer to an element that the restored annotations do not hold, so it
        // is cleared rather than carried over.
        selectedElement = null
        // Bumped only after the active page and the map are both updated, so whatever reads
        // redrawTrigger sees the restored state.
        redrawTrigger++
    }
    fun performRedo() {
        // An empty redo stack means nothing has been undone since the last push, and redo is a
        // no-op.
        if (redoStack.isEmpty()) {
            return
        }
        // The most recently undone state is reapplied first. After two undos, the first redo
        // restores the state that the second undo removed.
        val nextState = redoStack.removeAt(redoStack.lastIndex)
        // Pushing nextState back onto undoStack makes it the top again. A following undo then
        // moves it straight back to redo.
        undoStack.add(nextState)
        // Same copy-on-restore as in performUndo. The entry kept in undoStack must stay
        // independent of the page being edited.
        activePageAnnotations = nextState.deepCopy()
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
        // Cleared for the same reason as in undo: the reapplied state may not contain the
        // previously selected element.
        selectedElement = null
        redrawTrigger++
    }
}
