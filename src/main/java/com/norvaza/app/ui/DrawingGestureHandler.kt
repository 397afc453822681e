/*
 * Turns each pointer gesture on the drawing canvas into editor changes: selecting, erasing and
 * breaking elements, moving, resizing and rotating annotations, drawing pen strokes and shapes,
 * placing pins, photos and texts, and zooming by pinch or double tap. handle() runs once per
 * gesture. It reads the first press and picks a drag target, seeding the drag reference holders
 * through initDragTargetReferences. It then loops over pointer events until no pointer is pressed,
 * and at that point commits or drops the result and returns. The state it reads and changes sits
 * in EditorSessionState and DrawingsViewModel, and redrawTrigger is bumped to request a redraw;
 * double-tap timing outlives a gesture through the two Ref holders passed to the constructor. The
 * companion helpers scan the page's shapes for line endpoint connections and magnetic seal points,
 * which moving, resizing and rotating lines rely on.
 */
package com.norvaza.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.norvaza.app.model.DrawingTool
import com.norvaza.app.model.PdfTextItem
import com.norvaza.app.model.Point2D
import com.norvaza.app.model.SelectionManipMode
import com.norvaza.app.model.ShapeAnnotation
import com.norvaza.app.pdf.BlueprintPdfEngine
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Suspend pointer handler for the drawing editor, with helper functions for
// finding line endpoint connections, seal targets and drag reference points.
class DrawingGestureHandler(
    private val editor: EditorSessionState,
    private val viewModel: DrawingsViewModel,
    private val scope: CoroutineScope,
    private val lastTapTimeMs: Ref.LongRef,
    private val lastTapScreenPt: Ref.ObjectRef<Offset>,
    private val haptic: HapticFeedback
) : suspend (AwaitPointerEventScope) -> Unit {

    // The editor screen hands this instance to pointerInput, one call per gesture:
    // awaitEachGesture(handler). Kotlin takes no extension function type
    // (suspend AwaitPointerEventScope.() -> Unit) as a supertype; the plain form above is
    // interchangeable with it, and invoke runs handle() with the scope as its receiver.
    override suspend fun invoke(p1: AwaitPointerEventScope) = gesture.invoke(p1)

    /**
     * Holds handle() as a suspend lambda with AwaitPointerEventScope as its receiver, so invoke
     * can forward its plain-parameter call into it. Property initialisers run during construction,
     * so this is in place before any invoke.
     */
    private val gesture: suspend AwaitPointerEventScope.() -> Unit = { handle() }

    /**
     * Runs one gesture from first press to last release. Every local below is created fresh on
     * each call, so state that must outlive a gesture, such as double-tap timing, is kept in the
     * constructor's Ref holders instead. The Ref holders inside let initDragTargetReferences write
     * many results back in one call, and let the long-press coroutine and this loop share the same
     * flags.
     */
    suspend fun AwaitPointerEventScope.handle() {
        // requireUnconsumed = false accepts a press even if something else already consumed it, so
        // the canvas still reacts. Any press closes the bottom tools menu. downTimeMs is the
        // wall-clock press time that the release code compares with lastTapTimeMs to detect a
        // double tap.
        awaitFirstDown(requireUnconsumed = false).also { down ->
            editor.showBottomToolsMenu = false
            val downTimeMs = System.currentTimeMillis()

            // Track interaction flags
            val isMultiTouchPinch = Ref.BooleanRef()
            // hasMovedSignificantly turns true once the finger is more than 20 screen pixels from
            // the press. It gates drag edits, the loupe, loop detection and every tap action on
            // release. isMultiTouchPinch is set on the first event with two pressed pointers and
            // stays true for the rest of the gesture.
            val hasMovedSignificantly = Ref.BooleanRef()
            val startScreenPt = down.position
            // The press is converted to canvas units once. MOVE drags measure their total offset
            // from this point, and the tap-based placements on release use it rather than the
            // release position.
            val startCanvasPt = editor.screenToCanvasCoords(startScreenPt)

            // Dragging mechanics
            var dragTarget: SelectedElementRef? = null
            // wasAlreadySelectedOnDown marks a press on the element that was already selected; if
            // the finger lifts without a significant move, the release cycles selectionManipMode
            // instead of running the tool's tap action. pressedOnManipHandle keeps the long-press
            // timer from starting when the press lands on a handle.
            var wasAlreadySelectedOnDown = false
            var pressedOnManipHandle = false
            // These holders start with seed values. initDragTargetReferences overwrites the ones
            // that apply to the drag target's type, and the RESIZE and ROTATE steps read them on
            // every event. Holders it does not set for that type keep these values.
            val dragStartElementCenter = Ref.ObjectRef<Offset>().apply { element = Offset.Zero }
            val resizeAnchorPt = Ref.ObjectRef<Offset>().apply { element = Offset.Zero }
            val resizeInitCenter = Ref.ObjectRef<Offset>().apply { element = Offset.Zero }
            val resizeInitVec = Ref.ObjectRef<Offset>().apply { element = Offset(40f, 40f) }
            val resizeInitDiag = Ref.FloatRef().apply { element = 56.5f }
            val resizeStartAnchorDist = Ref.FloatRef().apply { element = 40f }
            val resizeMovingEndIsX2 = Ref.BooleanRef().apply { element = true }
            val initialDistFromCenter = Ref.FloatRef().apply { element = 30f }
            val initialTextFontSize = Ref.IntRef().apply { element = 16 }
            val initialElementScale = Ref.FloatRef().apply { element = 1.0f }
            // Starts at the element's stored rotation, or at the moving end's direction for an
            // anchored line. During ROTATE it collects each step's angle delta and is kept within
            // 0..360.
            val dragAccumRotationDeg = Ref.FloatRef()

            // Line endpoint anchors
            val lineRotateAnchorMode = Ref.IntRef()
            // For two-point lines: lineRotateAnchorMode holds the connection code computed in
            // initDragTargetReferences, lineRotatePivot is the fixed point a rotation swings
            // around, and lineRotateLength is the radius of the swung end. lastLineEndWasMovingEnd
            // marks that the moving end is the current continuous-line chain end, so resizing or
            // swinging that end also moves editor.lastLineEnd.
            val lineRotatePivot = Ref.ObjectRef<Offset>().apply { element = Offset.Zero }
            val lineRotateLength = Ref.FloatRef()
            val lastLineEndWasMovingEnd = Ref.BooleanRef()

            // These are the line's endpoints at press time. MOVE adds the total drag offset to
            // them rather than to the current endpoints, so a snap correction in one frame never
            // builds up into the next.
            val dragStartLineP1 = Ref.ObjectRef<Offset>().apply { element = Offset.Zero }
            val dragStartLineP2 = Ref.ObjectRef<Offset>().apply { element = Offset.Zero }
            // This holds the canvas point of the last applied drag step. An element drag moves it
            // only after the drag threshold and feeds the step-based rotation and polygon scaling;
            // a shape in progress moves it on every step, giving the release its unsnapped end.
            var dragLastCanvasPt = startCanvasPt
            // Makes a drag push at most one undo snapshot, just before its first applied step, so
            // the whole drag undoes as one action.
            var undoPushed = false
            // Collects the stroke in canvas units. A pinch clears it, and release saves it only
            // when it holds more than one point.
            val penPoints = ArrayList<Point2D>()
            // Endpoint snap tolerance in canvas units, scaled by zoom
            val endpointSnapTol = (42f / editor.zoomScale.coerceAtLeast(0.25f)).coerceIn(24f, 65f)

            // Line tools start at the last line end in continuous mode, else at a nearby endpoint
            val shapeStartPt = if (editor.continuousLineMode &&
                listOf(DrawingTool.LINE, DrawingTool.ARROW, DrawingTool.RULER).contains(editor.activeTool) &&
                editor.lastLineEnd != null
            ) {
                // In continuous mode a line tool chains: the new line starts at the end of the
                // previously committed line, used as is without any endpoint search.
                editor.lastLineEnd!!
            } else if (listOf(DrawingTool.LINE, DrawingTool.ARROW, DrawingTool.RULER).contains(editor.activeTool) &&
                !editor.isCalibratingScale
            ) {
                // Outside a chain, the start snaps to the nearest existing endpoint within
                // endpointSnapTol, or stays at the press. endpointSnapTol is 42 / zoom clamped to
                // 24..65: zoom 1 gives 42, zoom 2 gives 24 and zoom 0.5 gives 65. No snapping is
                // tried while calibrating scale.
                editor.findNearestLineEndpoint(startCanvasPt, endpointSnapTol) ?: startCanvasPt
            } else {
                startCanvasPt
            }
            // Baseline selection hit detection at press-down
            if (editor.activeTool != DrawingTool.ERASER && editor.activeTool != DrawingTool.BREAK &&
                editor.activeTool != DrawingTool.PAN && editor.selectedElement != null
            ) {
                // With something selected and a tool other than eraser, break or pan, the press is
                // tested first against the selection's handles and then against the selected
                // element's body. Either hit makes the selection the drag target before the tool
                // switch below, and that switch then skips its new-element handling because
                // dragTarget is set.
                val currentSel = editor.selectedElement!!
                val selBounds = editor.getElementBounds(currentSel)
                // handleTouchRadius is 36 / zoom clamped to 20..70 canvas units. Zoom 1 gives 36
                // and zoom 3 gives 20. At the zoom floor of 0.25 the raw 144 is capped to 70.
                val handleTouchRadius = (36f / editor.zoomScale.coerceAtLeast(0.25f)).coerceIn(20f, 70f)
                if (selBounds != null) {
                    val cx = selBounds.centerX()
                    val cy = selBounds.centerY()
                    // Handles are tested in the element's unrotated frame
                    val elemRotDeg = when (currentSel.type) {
                        "pin" -> (editor.activePageAnnotations.pins.getOrNull(currentSel.index)?.rotation ?: 0f) - editor.rotationAngle
                        "text" -> (editor.activePageAnnotations.texts.getOrNull(currentSel.index)?.rotation?.toFloat() ?: 0f) - editor.rotationAngle
                        "photo" -> (editor.activePageAnnotations.photos.getOrNull(currentSel.index)?.rotation ?: 0f) - editor.rotationAngle
                        "shape" -> editor.activePageAnnotations.shapes.getOrNull(currentSel.index)?.rotation ?: 0f
                        else -> 0f
                    }
                    // The press is rotated by minus the element's angle about the bounds centre so
                    // it can be compared with the axis-aligned bounds corners. At 90 degrees, a
                    // press 10 units right of centre (dx0 = 10, dy0 = 0) maps to (cx, cy - 10).
                    // Pins, texts and photos subtract editor.rotationAngle from their stored
                    // rotation; shapes use their own rotation as is.
                    val rad = (-elemRotDeg * PI / 180.0).toFloat()
                    val dx0 = startCanvasPt.x - cx
                    val dy0 = startCanvasPt.y - cy
                    val localStart = Offset(
                        cos(rad) * dx0 + cx - sin(rad) * dy0,
                        cy + dx0 * sin(rad) + dy0 * cos(rad)
                    )
                    val selShape = if (currentSel.type == "shape") {
                        editor.activePageAnnotations.shapes.getOrNull(currentSel.index)
                    } else null
                    // The handles of a two-point line are its two endpoints. Every other element,
                    // including a line stored with a points list, uses the four bounds corners.
                    val corners = if (selShape != null && listOf("line", "arrow", "ruler").contains(selShape.type) &&
                        selShape.points.isNullOrEmpty()
                    ) {
                        listOf(Offset(selShape.x, selShape.y), Offset(selShape.x2, selShape.y2))
                    } else {
                        listOf(
                            Offset(selBounds.left, selBounds.top),
                            Offset(selBounds.right, selBounds.top),
                            Offset(selBounds.left, selBounds.bottom),
                            Offset(selBounds.right, selBounds.bottom)
                        )
                    }
                    // The rotate stem sits 24 canvas units above the top centre of the bounds, and
                    // it counts only in ROTATE mode.
                    val stemPt = Offset(cx, selBounds.top - 24f)
                    val nearCorner = corners.any {
                        hypot((localStart.x - it.x).toDouble(), (localStart.y - it.y).toDouble()) <= handleTouchRadius
                    }
                    val nearStem = editor.selectionManipMode == SelectionManipMode.ROTATE &&
                        hypot((localStart.x - stemPt.x).toDouble(), (localStart.y - stemPt.y).toDouble()) <= handleTouchRadius
                    // In MOVE mode handles are ignored and the press falls through to the body
                    // test below. In RESIZE or ROTATE, a handle hit makes the selection the drag
                    // target, even when the press lies just outside the body within the touch
                    // radius.
                    if (editor.selectionManipMode != SelectionManipMode.MOVE && (nearCorner || nearStem)) {
                        pressedOnManipHandle = true
                        wasAlreadySelectedOnDown = true
                        dragTarget = currentSel
                        // Seeds the drag holders from the target's current geometry and the press
                        // point. This has to happen before the event loop, because RESIZE and
                        // ROTATE scale and swing relative to these press-time values.
                        initDragTargetReferences(
                            editor, resizeInitCenter, initialDistFromCenter, startCanvasPt, dragStartElementCenter,
                            initialTextFontSize, dragAccumRotationDeg, initialElementScale, resizeInitVec,
                            resizeStartAnchorDist, dragStartLineP1, dragStartLineP2, lineRotateAnchorMode,
                            resizeMovingEndIsX2, resizeAnchorPt, lineRotatePivot, lineRotateLength,
                            lastLineEndWasMovingEnd, resizeInitDiag, currentSel
                        )
                    }
                }

                // With no handle hit, this checks whether the press lands on the selected element
                // itself. takeIf keeps the hit only when it equals the current selection, so
                // pressing a different element does not drag the selection from here.
                if (dragTarget == null) {
                    val selShapeObjForHit = if (currentSel.type == "shape") {
                        editor.activePageAnnotations.shapes.getOrNull(currentSel.index)
                    } else null
                    // A plain two-point line is a line, arrow or ruler with no points list.
                    val isTwoPtLineSelected = selShapeObjForHit != null &&
                        listOf("line", "arrow", "ruler").contains(selShapeObjForHit.type) &&
                        selShapeObjForHit.points.isNullOrEmpty()
                    // A line tool pressed on a selected two-point line keeps drawing instead of dragging
                    val lineToolOverSelectedLine =
                        listOf(DrawingTool.LINE, DrawingTool.ARROW, DrawingTool.RULER).contains(editor.activeTool) &&
                            editor.selectionManipMode == SelectionManipMode.MOVE && isTwoPtLineSelected
                    val hitSelected = editor.findElementAtCoords(startCanvasPt)?.takeIf { it == currentSel }
                    if (hitSelected != null) {
                        wasAlreadySelectedOnDown = true
                        // With a line tool in MOVE mode over a selected line, the press is still
                        // marked as being on the selection but gets no drag target. The switch
                        // below then starts a new line, and a quick tap still cycles the mode on
                        // release.
                        if (!lineToolOverSelectedLine) {
                            dragTarget = hitSelected
                            initDragTargetReferences(
                                editor, resizeInitCenter, initialDistFromCenter, startCanvasPt, dragStartElementCenter,
                                initialTextFontSize, dragAccumRotationDeg, initialElementScale, resizeInitVec,
                                resizeStartAnchorDist, dragStartLineP1, dragStartLineP2, lineRotateAnchorMode,
                                resizeMovingEndIsX2, resizeAnchorPt, lineRotatePivot, lineRotateLength,
                                lastLineEndWasMovingEnd, resizeInitDiag, hitSelected
                            )
                        }
                    }
                }
            }

            // Press handling per tool. Tools without a branch here, such as PAN, PIN, PHOTO, TEXT
            // and EDIT_PDF_TEXT, do nothing on press; their work happens during moves or on
            // release.
            when (editor.activeTool) {
                DrawingTool.SELECT -> {
                    // A SELECT press on an element selects it and makes it the drag target.
                    // Pressing an element that was not selected resets the mode to MOVE, while
                    // pressing the already selected one keeps its mode. A press on empty canvas
                    // clears the selection and the alignment guide, and the moves that follow pan
                    // the view.
                    if (dragTarget == null) {
                        val hit = editor.findElementAtCoords(startCanvasPt)
                        if (hit != null) {
                            wasAlreadySelectedOnDown = (hit == editor.selectedElement)
                            if (!wasAlreadySelectedOnDown) {
                                editor.selectedElement = hit
                                editor.selectionManipMode = SelectionManipMode.MOVE
                            }
                            dragTarget = hit
                            initDragTargetReferences(
                                editor, resizeInitCenter, initialDistFromCenter, startCanvasPt, dragStartElementCenter,
                                initialTextFontSize, dragAccumRotationDeg, initialElementScale, resizeInitVec,
                                resizeStartAnchorDist, dragStartLineP1, dragStartLineP2, lineRotateAnchorMode,
                                resizeMovingEndIsX2, resizeAnchorPt, lineRotatePivot, lineRotateLength,
                                lastLineEndWasMovingEnd, resizeInitDiag, hit
                            )
                        } else {
                            editor.selectedElement = null
                            editor.selectionManipMode = SelectionManipMode.MOVE
                            dragTarget = null
                            editor.smartAlignmentGuide = null
                        }
                    }
                    // Requests a redraw so the canvas shows the new selection state at once.
                    editor.redrawTrigger++
                }
                DrawingTool.ERASER -> {
                    // The eraser deletes the element found under the press right away, on press
                    // rather than on release, after taking an undo snapshot. hit.index indexes the
                    // list that matches hit.type. Later moves change nothing, since the eraser
                    // never gets a drag target or a preview.
                    val hit = editor.findElementAtCoords(startCanvasPt)
                    if (hit != null) {
                        editor.pushUndoSnapshot()
                        when (hit.type) {
                            "pin" -> editor.activePageAnnotations.pins.removeAt(hit.index)
                            "text" -> editor.activePageAnnotations.texts.removeAt(hit.index)
                            "photo" -> editor.activePageAnnotations.photos.removeAt(hit.index)
                            "shape" -> editor.activePageAnnotations.shapes.removeAt(hit.index)
                        }
                        editor.selectedElement = null
                        editor.smartAlignmentGuide = null
                        editor.redrawTrigger++
                    }
                }
                DrawingTool.BREAK -> {
                    // Break hands the press point to breakShapeAtPoint. After that, the gesture
                    // can only pinch-zoom.
                    editor.breakShapeAtPoint(startCanvasPt)
                }
                DrawingTool.PEN -> {
                    // A pen stroke starts only when the press did not grab the selection: the
                    // first point is stored, and an in-progress pen shape is built with penPoints
                    // as its points for the live preview. If the press did grab a selected
                    // element, the moves drag that element instead.
                    if (dragTarget == null) {
                        editor.selectedElement = null
                        editor.smartAlignmentGuide = null
                        penPoints.add(Point2D(startCanvasPt.x, startCanvasPt.y))
                        editor.inProgressShape = ShapeAnnotation(
                            type = "pen",
                            points = penPoints,
                            color = editor.drawColorHex,
                            lineWidth = editor.lineWidthPx,
                            userId = viewModel.currentUser.id
                        )
                    }
                }
                DrawingTool.LINE, DrawingTool.ARROW, DrawingTool.RULER,
                DrawingTool.RECT, DrawingTool.CIRCLE, DrawingTool.TRIANGLE -> {
                    // Shape tools build the preview from shapeStartPt, which may already be
                    // snapped or chained, to the raw press point. While calibrating scale the
                    // preview colour is forced to "#ff0000".
                    if (dragTarget == null) {
                        editor.inProgressShape = ShapeAnnotation(
                            editor.activeTool.id,
                            shapeStartPt.x,
                            shapeStartPt.y,
                            startCanvasPt.x,
                            startCanvasPt.y,
                            color = if (editor.isCalibratingScale) "#ff0000" else editor.drawColorHex,
                            fill = editor.fillShape,
                            orientation = editor.triangleOrientation,
                            lineWidth = editor.lineWidthPx,
                            userId = viewModel.currentUser.id
                        )
                    }
                }
                else -> {}
            }

            // Long-press detection for photos, texts and pins
            val hitElementOnDown = if (editor.activeTool != DrawingTool.ERASER) {
                // The long-press candidate is the drag target if there is one, otherwise the
                // element found under the press.
                dragTarget ?: editor.findElementAtCoords(startCanvasPt)
            } else null
            // longPressTriggered is written by the timer coroutine and read by this loop and by
            // the release code.
            val longPressTriggered = Ref.BooleanRef()
            var longPressJob: Job? = null
            // Only photos, texts and pins get a long press, and never when the press started on a
            // manipulation handle.
            if (hitElementOnDown != null && !pressedOnManipHandle && editor.activeTool != DrawingTool.ERASER && listOf("photo", "text", "pin").contains(hitElementOnDown.type)) {
                longPressJob = scope.launch {
                    // After 500 ms the timer fires only if the finger has not passed 20 px and no
                    // second finger has landed. Moving past 12 px cancels the job earlier. When it
                    // fires, haptic feedback runs, and longPressTriggered suppresses dragging and
                    // every release action for this gesture.
                    delay(500L)
                    if (!hasMovedSignificantly.element && !isMultiTouchPinch.element) {
                        longPressTriggered.element = true
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    }
                }
            }

            // Runs until the event in which no pointer remains pressed. That event is still
            // processed, then the release block below returns from handle().
            while (true) {
                val event = awaitPointerEvent()
                // Only pointers still down are counted. The last finger's up event therefore gives
                // an empty list, and none of the three branches below run for it.
                val touches = event.changes.filter { it.pressed }

                // A second finger switches the gesture into pinch mode for good. The long-press
                // job is cancelled and any preview, stroke or drag target is dropped, so a pinch
                // that starts mid-stroke discards the stroke. Drag edits already applied to the
                // page stay.
                if (touches.size >= 2) {
                    isMultiTouchPinch.element = true
                    longPressJob?.cancel()

                    editor.inProgressShape = null
                    penPoints.clear()
                    dragTarget = null

                    // Two-finger pinch zoom and pan
                    val zoom = event.calculateZoom()
                    val pan = event.calculatePan()
                    val centroid = event.calculateCentroid(useCurrent = false)
                    // Zoom is bounded relative to the fitted scale. With initialFitScale 1 the
                    // range is 0.4..25. With 0.2 it is 0.1..15, because the floors of 0.1 and 15
                    // take over.
                    val minScale = (editor.initialFitScale * 0.4f).coerceAtLeast(0.1f)
                    val maxScale = (editor.initialFitScale * 25.0f).coerceAtLeast(15f)
                    val prevScale = editor.zoomScale
                    // The current scale is multiplied by this event's zoom factor and then
                    // clamped. At a bound, zooming stops but panning continues.
                    val newScale = (prevScale * zoom).coerceIn(minScale, maxScale)

                    // Zoom around the touch centroid when it is known
                    val changeRatio = newScale / prevScale
                    val cx = editor.viewportSize.width / 2f
                    val cy = editor.viewportSize.height / 2f
                    // With a known centroid, the pan offset is rescaled and shifted so that
                    // zooming happens around the fingers. Example: centroid 100 px right of the
                    // viewport centre, pan 0, ratio 2 gives panOffsetX = 100 × (1 − 2) + 0 × 2 +
                    // pan.x = −100 + pan.x. Without a centroid the zoom is centred on the viewport
                    // centre.
                    if (centroid != Offset.Unspecified) {
                        editor.panOffsetX = (centroid.x - cx) * (1f - changeRatio) + editor.panOffsetX * changeRatio + pan.x
                        editor.panOffsetY = (centroid.y - cy) * (1f - changeRatio) + editor.panOffsetY * changeRatio + pan.y
                    } else {
                        editor.panOffsetX = editor.panOffsetX * changeRatio + pan.x
                        editor.panOffsetY = editor.panOffsetY * changeRatio + pan.y
                    }
                    editor.zoomScale = newScale

                    // Every change is consumed so nothing else in the pointer chain reacts to the
                    // pinch.
                    event.changes.forEach { it.consume() }
                } else if (touches.size == 1 && isMultiTouchPinch.element) {
                    // Two-finger lift panning
                    val pan = event.calculatePan()
                    // After a pinch, one remaining finger keeps panning. It never resumes drawing
                    // or dragging in this gesture.
                    editor.panOffsetX += pan.x
                    editor.panOffsetY += pan.y
                    touches.first().consume()
                } else if (touches.size == 1) {
                    val pt = touches.first()
                    // After a long press, single-finger moves are swallowed and any preview or
                    // drag target is dropped.
                    if (longPressTriggered.element) {
                        editor.inProgressShape = null
                        dragTarget = null
                        pt.consume()
                    } else {
                        val curScreenPt = pt.position
                        val dx = curScreenPt.x - startScreenPt.x
                        val dy = curScreenPt.y - startScreenPt.y
                        // dist is measured in screen pixels from the press, so the 12 and 20 px
                        // thresholds below are the same at every zoom.
                        val dist = hypot(dx.toDouble(), dy.toDouble())

                        if (dist > 12.0) {
                            longPressJob?.cancel()
                        }
                        // Once set, the flag stays true even if the finger comes back to the
                        // start, so a drag out and back is not treated as a tap on release.
                        if (dist > 20.0) {
                            hasMovedSignificantly.element = true
                        }

                        // Each event converts its screen point with the view as it is now. The
                        // drag target and the preview are read once per event.
                        val curCanvasPt = editor.screenToCanvasCoords(curScreenPt)
                        val el = dragTarget
                        val inProgressShape = editor.inProgressShape

                        // The pan tool, or a SELECT press on empty canvas, pans by this event's
                        // movement. Compose's calculatePan gives the movement since the previous
                        // event, so the pan builds up step by step.
                        if (editor.activeTool == DrawingTool.PAN || (editor.activeTool == DrawingTool.SELECT && el == null)) {
                            // Camera panning
                            val panDelta = event.calculatePan()
                            editor.panOffsetX += panDelta.x
                            editor.panOffsetY += panDelta.y
                        } else if (el != null) {
                            // Drag edits wait for the 20 px threshold, and until then the element
                            // stays put. MOVE and most RESIZE cases work from press-time
                            // references, so on the first applied step the element jumps to match
                            // the whole movement so far.
                            if (hasMovedSignificantly.element) {
                                if (!undoPushed) {
                                    editor.pushUndoSnapshot()
                                    undoPushed = true
                                }

                                // This is the motion since the last applied step. Only the
                                // fallback shift in MOVE uses it.
                                val stepDx = curCanvasPt.x - dragLastCanvasPt.x
                                val stepDy = curCanvasPt.y - dragLastCanvasPt.y

                                // In RESIZE and ROTATE the loupe follows the pointer; MOVE shows
                                // no loupe.
                                if (editor.selectionManipMode != SelectionManipMode.MOVE) {
                                    editor.loupeScreenPt = curScreenPt
                                    editor.loupeCanvasPt = curCanvasPt
                                }

                                when (editor.selectionManipMode) {
                                    // MOVE puts the element at its press-time position plus the
                                    // total finger offset and then snaps. Each frame is therefore
                                    // computed fresh from the start.
                                    SelectionManipMode.MOVE -> {
                                        val totalDx = curCanvasPt.x - startCanvasPt.x
                                        val totalDy = curCanvasPt.y - startCanvasPt.y
                                        // Two-point lines move by their endpoints, with magnetic
                                        // sealing. Every other element moves by its centre, with
                                        // axis alignment.
                                        val shapeItem = if (el.type == "shape") {
                                            editor.activePageAnnotations.shapes.getOrNull(el.index)?.takeIf {
                                                listOf("line", "arrow", "ruler").contains(it.type) && it.points.isNullOrEmpty()
                                            }
                                        } else null
                                        if (shapeItem != null) {
                                            // Calculate top-level magnetism dynamic snap tolerance
                                            val dynamicSnapTolCanvas = (24f / editor.zoomScale.coerceAtLeast(0.25f)).coerceIn(14f, 40f)

                                            // 1. Calculate offset translation candidates
                                            var candidateX1 = dragStartLineP1.element.x + totalDx
                                            // The candidate endpoints are the press-time endpoints
                                            // shifted by the total drag. Example: (0,0)-(100,0)
                                            // dragged by (5, 3) gives (5,3)-(105,3).
                                            var candidateY1 = dragStartLineP1.element.y + totalDy
                                            var candidateX2 = dragStartLineP2.element.x + totalDx
                                            var candidateY2 = dragStartLineP2.element.y + totalDy

                                            // 2. Find seal points for both endpoints
                                            val snapP1Res = findBestSealEndpoint(editor, el.index, Offset(candidateX1, candidateY1), dynamicSnapTolCanvas)
                                            // Each candidate endpoint looks for a seal point
                                            // within 24 / zoom clamped to 14..40, leaving out the
                                            // dragged line itself. d1 and d2 are the snap
                                            // distances, or Float.MAX_VALUE when nothing is found.
                                            val snapP2Res = findBestSealEndpoint(editor, el.index, Offset(candidateX2, candidateY2), dynamicSnapTolCanvas)
                                            val d1 = if (snapP1Res != null) hypot(snapP1Res.x - candidateX1, snapP1Res.y - candidateY1) else Float.MAX_VALUE
                                            val d2 = if (snapP2Res != null) hypot(snapP2Res.x - candidateX2, snapP2Res.y - candidateY2) else Float.MAX_VALUE

                                            var bestSnapPt: Offset? = null

                                            // The closer endpoint snaps and the other end moves along with it
                                            if (snapP1Res != null && d1 <= d2) {
                                                // Snapping one endpoint shifts the other by the same
                                                // correction, so the line keeps its length and
                                                // angle. Example: the start candidate (5,3) seals to
                                                // (0,0), giving a correction of (−5, −3), so the end
                                                // moves from (105,3) to (100,0). When both distances
                                                // are equal, the start endpoint wins.
                                                val sdx = snapP1Res.x - candidateX1
                                                val sdy = snapP1Res.y - candidateY1
                                                candidateX1 = snapP1Res.x
                                                candidateY1 = snapP1Res.y
                                                candidateX2 += sdx
                                                candidateY2 += sdy
                                                bestSnapPt = snapP1Res
                                            } else if (snapP2Res != null) {
                                                val sdx = snapP2Res.x - candidateX2
                                                val sdy = snapP2Res.y - candidateY2
                                                candidateX2 = snapP2Res.x
                                                candidateY2 = snapP2Res.y
                                                candidateX1 += sdx
                                                candidateY1 += sdy
                                                bestSnapPt = snapP2Res
                                            }

                                            // Haptic feedback fires only when a seal first
                                            // appears, not on every frame it lasts. runCatching
                                            // swallows any exception thrown by the haptic call.
                                            if (bestSnapPt != null && editor.activeSealSnapPoint == null) {
                                                runCatching { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) }
                                            }
                                            // This is set on every step, to null when nothing
                                            // sealed, so the highlight tracks the current
                                            // candidate.
                                            editor.activeSealSnapPoint = bestSnapPt

                                            // The line is changed in place in the live page
                                            // annotations. The copy in allPagesAnnotations is
                                            // refreshed after the mode switch.
                                            shapeItem.x = candidateX1
                                            shapeItem.y = candidateY1
                                            shapeItem.x2 = candidateX2
                                            shapeItem.y2 = candidateY2
                                            editor.smartAlignmentGuide = null
                                        } else {
                                            // For other elements the seal highlight is cleared,
                                            // and the target centre is the press-time centre plus
                                            // the total drag.
                                            editor.activeSealSnapPoint = null
                                            var targetCx = dragStartElementCenter.element.x + totalDx
                                            var targetCy = dragStartElementCenter.element.y + totalDy
                                            val candidates = editor.getAllSameTypeGeometries(el)
                                            // snapTol (14 / zoom, 8..22) decides when the centre
                                            // jumps onto a neighbour's axis. guideTol (70 / zoom,
                                            // 38..105) is the wider band in which a guide is only
                                            // drawn. At zoom 1 they are 14 and 70; below the 0.3
                                            // zoom floor they stop growing.
                                            val snapTol = (14f / editor.zoomScale.coerceAtLeast(0.3f)).coerceIn(8f, 22f)
                                            val guideTol = (70f / editor.zoomScale.coerceAtLeast(0.3f)).coerceIn(38f, 105f)
                                            var snappedHoriz = false
                                            var snappedVert = false
                                            // Horizontal and vertical alignment are searched
                                            // separately among elements of the same kind, so a
                                            // centre can snap on both axes at once.
                                            val horizSnapMatch = editor.findBestAxisAlignment(targetCx, targetCy, candidates, true, snapTol)
                                            val vertSnapMatch = editor.findBestAxisAlignment(targetCx, targetCy, candidates, false, snapTol)
                                            if (horizSnapMatch != null) {
                                                targetCy = horizSnapMatch.first.centerY
                                                snappedHoriz = true
                                            }
                                            if (vertSnapMatch != null) {
                                                targetCx = vertSnapMatch.first.centerX
                                                snappedVert = true
                                            }
                                            // The shift is the target centre minus the current
                                            // centre, which turns the absolute target into the
                                            // relative move that shiftElementBy takes. Without a
                                            // geometry, the step delta is used instead and no
                                            // snapping applies.
                                            val curGeoBefore = editor.getElementGeometry(el)
                                            if (curGeoBefore != null) {
                                                editor.shiftElementBy(el, targetCx - curGeoBefore.centerX, targetCy - curGeoBefore.centerY)
                                            } else {
                                                editor.shiftElementBy(el, stepDx, stepDy)
                                            }
                                            // The guide is picked from the geometry after the
                                            // shift, using the wider guideTol, so a guide can
                                            // appear before the element is close enough to snap.
                                            // With no same-type elements, no guide is shown.
                                            val updatedGeo = editor.getElementGeometry(el)
                                            if (updatedGeo != null && candidates.isNotEmpty()) {
                                                val horizGuide = editor.findBestAxisAlignment(updatedGeo.centerX, updatedGeo.centerY, candidates, true, guideTol)
                                                val vertGuide = editor.findBestAxisAlignment(updatedGeo.centerX, updatedGeo.centerY, candidates, false, guideTol)
                                                val diffY = if (horizGuide != null) abs(updatedGeo.centerY - horizGuide.first.centerY) else Float.MAX_VALUE
                                                val diffX = if (vertGuide != null) abs(updatedGeo.centerX - vertGuide.first.centerX) else Float.MAX_VALUE
                                                // When both axes match, the axis that actually
                                                // snapped wins. Otherwise, the pair with the larger
                                                // second value wins if its offset is within 1.8 ×
                                                // snapTol. Otherwise the smaller offset wins, and
                                                // ties go horizontal. Example: no snap, equal sizes,
                                                // diffY 3 and diffX 10 gives the horizontal guide.
                                                val useHoriz = when {
                                                    horizGuide != null && vertGuide == null -> true
                                                    vertGuide != null && horizGuide == null -> false
                                                    horizGuide != null && vertGuide != null -> when {
                                                        snappedHoriz && !snappedVert -> true
                                                        snappedVert && !snappedHoriz -> false
                                                        horizGuide.second.size > vertGuide.second.size && diffY <= 1.8f * snapTol -> true
                                                        vertGuide.second.size > horizGuide.second.size && diffX <= 1.8f * snapTol -> false
                                                        else -> diffY <= diffX
                                                    }
                                                    else -> false
                                                }
                                                if (useHoriz && horizGuide != null) {
                                                    val refGeo = horizGuide.first
                                                    val dPx = hypot(updatedGeo.centerX - refGeo.centerX, updatedGeo.centerY - refGeo.centerY)
                                                    // dPx is the straight centre-to-centre distance to
                                                    // the reference element. The flag after the axis
                                                    // flag is true when that axis snapped this frame or
                                                    // the centres differ by at most 1.5 units.
                                                    editor.smartAlignmentGuide = SmartAlignmentGuide(
                                                        refGeo, updatedGeo.centerX, updatedGeo.centerY,
                                                        updatedGeo.left, updatedGeo.top, updatedGeo.right, updatedGeo.bottom,
                                                        true, snappedHoriz || diffY <= 1.5f, dPx, horizGuide.second
                                                    )
                                                } else if (!useHoriz && vertGuide != null) {
                                                    val refGeo = vertGuide.first
                                                    val dPx = hypot(updatedGeo.centerX - refGeo.centerX, updatedGeo.centerY - refGeo.centerY)
                                                    editor.smartAlignmentGuide = SmartAlignmentGuide(
                                                        refGeo, updatedGeo.centerX, updatedGeo.centerY,
                                                        updatedGeo.left, updatedGeo.top, updatedGeo.right, updatedGeo.bottom,
                                                        false, snappedVert || diffX <= 1.5f, dPx, vertGuide.second
                                                    )
                                                } else {
                                                    editor.smartAlignmentGuide = null
                                                }
                                            } else {
                                                editor.smartAlignmentGuide = null
                                            }
                                        }
                                    }

                                    // RESIZE scales against press-time values rather than the
                                    // previous step. Polygons and pens are the exception: they
                                    // scale step by step.
                                    SelectionManipMode.RESIZE -> {
                                        editor.smartAlignmentGuide = null
                                        when (el.type) {
                                            "pin" -> {
                                                val p = editor.activePageAnnotations.pins.getOrNull(el.index)
                                                if (p != null) {
                                                    // The pin's scale follows the ratio of the pointer's
                                                    // distance from the pin point (with PIN_LIFT
                                                    // subtracted from y) to the press distance from the
                                                    // bounds centre. The ratio is clamped to 0.4..4 and
                                                    // the scale to 0.5..3.8. Example: press 30 out,
                                                    // pointer 60 out and a start scale of 1.0 give a
                                                    // scale of 2.0.
                                                    val distCurrent = hypot(curCanvasPt.x - p.x, curCanvasPt.y - (p.y - BlueprintPdfEngine.PIN_LIFT))
                                                    val ratio = (distCurrent / initialDistFromCenter.element).coerceIn(0.4f, 4.0f)
                                                    p.scale = (initialElementScale.element * ratio).coerceIn(0.5f, 3.8f)
                                                }
                                            }
                                            "text" -> {
                                                // Text resizes through its font size. The ratio of
                                                // the pointer's distance from the press-time centre
                                                // to the press distance is clamped to 0.35..5,
                                                // multiplied by the starting size, rounded and
                                                // clamped to 8..110. Example: size 16 and ratio 1.5
                                                // give 24.
                                                val t = editor.activePageAnnotations.texts.getOrNull(el.index)
                                                if (t != null) {
                                                    val cx = resizeInitCenter.element.x
                                                    val cy = resizeInitCenter.element.y
                                                    val dcx = curCanvasPt.x - cx
                                                    val dcy = curCanvasPt.y - cy
                                                    val distCurrent = hypot(dcx.toDouble(), dcy.toDouble()).toFloat()
                                                    val ratio = (distCurrent / initialDistFromCenter.element).coerceIn(0.35f, 5.0f)
                                                    val desiredSize = (initialTextFontSize.element * ratio).roundToInt().coerceIn(8, 110)
                                                    // The position is adjusted only when the rounded
                                                    // size changes. x and y shift by the centre drift
                                                    // that computeTextWorldBounds reports.
                                                    if (desiredSize != t.fontSize) {
                                                        t.fontSize = desiredSize
                                                        // Keep the text centred on its original centre
                                                        val bNew = BlueprintPdfEngine.computeTextWorldBounds(t)
                                                        t.x += (cx - bNew.centerX())
                                                        t.y += (cy - bNew.centerY())
                                                    }
                                                }
                                            }
                                            "photo" -> {
                                                // Photos scale like pins, but they measure from the
                                                // photo's own x, y with no lift.
                                                val p = editor.activePageAnnotations.photos.getOrNull(el.index)
                                                if (p != null) {
                                                    val distCurrent = hypot(curCanvasPt.x - p.x, curCanvasPt.y - p.y)
                                                    val ratio = (distCurrent / initialDistFromCenter.element).coerceIn(0.4f, 4.0f)
                                                    p.scale = (initialElementScale.element * ratio).coerceIn(0.5f, 3.8f)
                                                }
                                            }
                                            "shape" -> {
                                                val s = editor.activePageAnnotations.shapes.getOrNull(el.index)
                                                if (s != null) {
                                                    when (s.type) {
                                                        "circle" -> {
                                                            // Circles keep their x, y point fixed and scale the
                                                            // press-time vector to x2, y2 by the pointer
                                                            // distance over the press distance. Example: vector
                                                            // (40, 0), press 40 away and pointer 80 away give
                                                            // scale 2, so x2 = x + 80. The floor of 6 and the
                                                            // 0.15..20 range keep the size between 15% and 2000%
                                                            // of the press-time vector.
                                                            val curDist = hypot(curCanvasPt.x - s.x, curCanvasPt.y - s.y).coerceAtLeast(6f)
                                                            val uniformScale = (curDist / resizeStartAnchorDist.element).coerceIn(0.15f, 20.0f)
                                                            s.x2 = s.x + resizeInitVec.element.x * uniformScale
                                                            s.y2 = s.y + resizeInitVec.element.y * uniformScale
                                                        }
                                                        "polygon", "pen" -> {
                                                            // Polygons and pens scale their points about the
                                                            // current bounding-box centre by the change in
                                                            // pointer distance since the last applied step. The
                                                            // factor is clamped per step to 0.85..1.18: going
                                                            // from 100 to 110 gives 1.1, but a jump from 100 to
                                                            // 150 gives only 1.18, so a fast drag scales less
                                                            // than the pointer moved. Distances below 8 are
                                                            // raised to 8.
                                                            val pts = s.points
                                                            if (!pts.isNullOrEmpty()) {
                                                                val minX = pts.minOf { it.x }
                                                                val maxX = pts.maxOf { it.x }
                                                                val minY = pts.minOf { it.y }
                                                                val maxY = pts.maxOf { it.y }
                                                                val cx = (minX + maxX) / 2f
                                                                val cy = (minY + maxY) / 2f
                                                                // Incremental scale between the previous and current pointer distance
                                                                val prevD = hypot(dragLastCanvasPt.x - cx, dragLastCanvasPt.y - cy).coerceAtLeast(8f)
                                                                val factor = (hypot(curCanvasPt.x - cx, curCanvasPt.y - cy).coerceAtLeast(8f) / prevD)
                                                                    .coerceIn(0.85f, 1.18f)
                                                                for (point in pts) {
                                                                    point.x = cx + (point.x - cx) * factor
                                                                    point.y = (point.y - cy) * factor + cy
                                                                }
                                                                // After scaling, x, y, x2 and y2 are reset to the
                                                                // points' bounding box, so code that reads those
                                                                // fields sees the new size.
                                                                s.x = pts.minOf { it.x }
                                                                s.y = pts.minOf { it.y }
                                                                s.x2 = pts.maxOf { it.x }
                                                                s.y2 = pts.maxOf { it.y }
                                                            }
                                                        }
                                                        "line", "arrow", "ruler" -> {
                                                            // Two-point lines keep the anchor end fixed and
                                                            // scale the press-time vector to the moving end by
                                                            // the pointer's distance from the anchor over the
                                                            // press distance, within 0.15..20. The result may
                                                            // then seal to a point within 24 / zoom (14..40),
                                                            // which can change the line's angle as well as its
                                                            // length.
                                                            val curDist = hypot(
                                                                curCanvasPt.x - resizeAnchorPt.element.x,
                                                                curCanvasPt.y - resizeAnchorPt.element.y
                                                            ).coerceAtLeast(10f)
                                                            val uniformScale = (curDist / resizeStartAnchorDist.element).coerceIn(0.15f, 20.0f)
                                                            var newX = resizeAnchorPt.element.x + resizeInitVec.element.x * uniformScale
                                                            var newY = resizeAnchorPt.element.y + resizeInitVec.element.y * uniformScale
                                                            val sealTol = (24f / editor.zoomScale.coerceAtLeast(0.25f)).coerceIn(14f, 40f)
                                                            val resizeSeal = findBestSealEndpoint(editor, el.index, Offset(newX, newY), sealTol)
                                                            if (resizeSeal != null) {
                                                                newX = resizeSeal.x
                                                            }
                                                            if (resizeSeal != null) {
                                                                newY = resizeSeal.y
                                                            }
                                                            if (resizeSeal != null && editor.activeSealSnapPoint == null) {
                                                                runCatching { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) }
                                                            }
                                                            editor.activeSealSnapPoint = resizeSeal
                                                            // The anchor goes back into the same endpoint fields
                                                            // it came from, so the line's stored direction is
                                                            // kept.
                                                            if (resizeMovingEndIsX2.element) {
                                                                s.x = resizeAnchorPt.element.x
                                                                s.y = resizeAnchorPt.element.y
                                                                s.x2 = newX
                                                                s.y2 = newY
                                                            } else {
                                                                s.x2 = resizeAnchorPt.element.x
                                                                s.y2 = resizeAnchorPt.element.y
                                                                s.x = newX
                                                                s.y = newY
                                                            }
                                                            // If the moving end was the continuous-line chain
                                                            // end, the chain end follows it, so the next chained
                                                            // line starts from the resized end.
                                                            if (lastLineEndWasMovingEnd.element) {
                                                                editor.lastLineEnd = Offset(newX, newY)
                                                            }
                                                        }
                                                        else -> {
                                                            // Resize in the shape's unrotated frame from the fixed anchor corner
                                                            val cx = resizeInitCenter.element.x
                                                            val cy = resizeInitCenter.element.y
                                                            val rad = (-s.rotation * PI / 180.0).toFloat()
                                                            val dx0 = curCanvasPt.x - cx
                                                            val dy0 = curCanvasPt.y - cy
                                                            // The pointer is rotated by minus the shape's
                                                            // rotation about the press-time centre, which is the
                                                            // same transform used to pick the anchor corner. The
                                                            // shape is then rebuilt from the anchor along the
                                                            // scaled press-time corner vector, so its aspect
                                                            // ratio is kept.
                                                            val lx = cos(rad) * dx0 + cx - sin(rad) * dy0
                                                            val ly = sin(rad) * dx0 + cy + cos(rad) * dy0
                                                            // Example: anchor (0, 50), vector (100, −50) and
                                                            // press distance 98.5. A local pointer 197 from the
                                                            // anchor gives scale 2, so x2, y2 becomes (200,
                                                            // −50).
                                                            val curDiag = hypot(lx - resizeAnchorPt.element.x, ly - resizeAnchorPt.element.y).coerceAtLeast(8f)
                                                            val uniformScale = (curDiag / resizeStartAnchorDist.element).coerceIn(0.15f, 20.0f)
                                                            // x, y is the anchor and may be the larger corner,
                                                            // so the stored corners can end up in either order.
                                                            // The companion's rect code takes min and max, so it
                                                            // handles both orders.
                                                            s.x = resizeAnchorPt.element.x
                                                            s.y = resizeAnchorPt.element.y
                                                            s.x2 = resizeAnchorPt.element.x + resizeInitVec.element.x * uniformScale
                                                            s.y2 = resizeAnchorPt.element.y + resizeInitVec.element.y * uniformScale
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    SelectionManipMode.ROTATE -> {
                                        editor.smartAlignmentGuide = null
                                        // ROTATE works on the angle change between the last
                                        // applied pointer position and the current one, measured
                                        // around a pivot. The pivot is the fixed end for an
                                        // anchored line and the bounds centre otherwise.
                                        val b = editor.getElementBounds(el)
                                        if (b != null) {
                                            val activeLineShape = if (el.type == "shape") {
                                                editor.activePageAnnotations.shapes.getOrNull(el.index)?.takeIf {
                                                    listOf("line", "arrow", "ruler").contains(it.type) && it.points.isNullOrEmpty()
                                                }
                                            } else null
                                            val useAnchoredLinePivot = activeLineShape != null && lineRotateAnchorMode.element != 0
                                            val pivotX = if (useAnchoredLinePivot) lineRotatePivot.element.x else b.centerX()
                                            val pivotY = if (useAnchoredLinePivot) lineRotatePivot.element.y else b.centerY()
                                            val cx = b.centerX()
                                            val cy = b.centerY()
                                            // On the first applied step dragLastCanvasPt is still
                                            // the press point, so the rotation made while crossing
                                            // the 20 px threshold is included.
                                            val prevVecX = dragLastCanvasPt.x - pivotX
                                            val prevVecY = dragLastCanvasPt.y - pivotY
                                            val prevAng = atan2(prevVecY.toDouble(), prevVecX.toDouble())
                                            val currVecX = curCanvasPt.x - pivotX
                                            val currVecY = curCanvasPt.y - pivotY
                                            val currAng = atan2(currVecY.toDouble(), currVecX.toDouble())
                                            // The raw difference is wrapped into −180..180, so
                                            // crossing atan2's ±180 boundary does not spin the
                                            // element. Example: previous 170 degrees and current
                                            // −170 degrees give a raw −340, which becomes +20.
                                            var deltaDeg = Math.toDegrees(currAng - prevAng).toFloat()
                                            if (deltaDeg > 180f) deltaDeg -= 360f
                                            if (deltaDeg < -180f) deltaDeg += 360f
                                            val deltaRad = (deltaDeg * PI / 180.0).toFloat()
                                            // The running total is kept in 0..360: 350 plus 20
                                            // gives 370, which becomes 10. The double modulo also
                                            // handles negatives, so −15 becomes 345. Only the
                                            // stored rotation is snapped; this total stays
                                            // unsnapped.
                                            dragAccumRotationDeg.element = ((dragAccumRotationDeg.element + deltaDeg) % 360f + 360f) % 360f

                                            // Soft snapping to preferred angles
                                            val softRotDeg = editor.applySoftAngleSnap(dragAccumRotationDeg.element)

                                            // Pins, photos and most shapes store the snapped
                                            // absolute angle. Texts store it rounded to an
                                            // integer, mod 360.
                                            when (el.type) {
                                                "pin" -> editor.activePageAnnotations.pins.getOrNull(el.index)?.rotation = softRotDeg
                                                "text" -> editor.activePageAnnotations.texts.getOrNull(el.index)?.rotation = softRotDeg.roundToInt() % 360
                                                "photo" -> editor.activePageAnnotations.photos.getOrNull(el.index)?.rotation = softRotDeg
                                                "shape" -> {
                                                    val sh = editor.activePageAnnotations.shapes.getOrNull(el.index)
                                                    if (sh != null) {
                                                        when (sh.type) {
                                                            "line", "arrow", "ruler" -> {
                                                                // With both ends connected, the line is left
                                                                // unchanged and a status banner message is set
                                                                // instead.
                                                                if (lineRotateAnchorMode.element == 3) {
                                                                    editor.activeSealSnapPoint = null
                                                                    viewModel.statusBannerMessage = "Both ends are sealed \u2014 tap \u26d3\ufe0f\u200d\ud83d\udca5 Break on a joint to swing this side."
                                                                } else if (lineRotateAnchorMode.element != 1 && lineRotateAnchorMode.element != 2) {
                                                                    // Free line: rotate both ends around the midpoint
                                                                    editor.activeSealSnapPoint = null
                                                                    // A line with no connected end turns both endpoints
                                                                    // about its current midpoint by this step's
                                                                    // unsnapped delta, so soft angle snapping does not
                                                                    // affect it.
                                                                    val mx = (sh.x + sh.x2) / 2f
                                                                    val my = (sh.y + sh.y2) / 2f
                                                                    val cosA = cos(deltaRad)
                                                                    val sinA = sin(deltaRad)
                                                                    val dx1 = sh.x - mx
                                                                    val dy1 = sh.y - my
                                                                    val dx2 = sh.x2 - mx
                                                                    val dy2 = sh.y2 - my
                                                                    sh.x = mx + dx1 * cosA - dy1 * sinA
                                                                    sh.y = dx1 * sinA + my + dy1 * cosA
                                                                    sh.x2 = dx2 * cosA + mx - dy2 * sinA
                                                                    sh.y2 = dx2 * sinA + my + dy2 * cosA
                                                                } else {
                                                                    // Anchored line: swing the free end around the pivot
                                                                    val rad = (softRotDeg * PI / 180.0).toFloat()
                                                                    // An anchored line puts its free end at the snapped
                                                                    // absolute angle around the pivot, at
                                                                    // lineRotateLength from it. Example: pivot (0, 0),
                                                                    // length 50 and 90 degrees give a free end at (0,
                                                                    // 50).
                                                                    var newFreeX = lineRotatePivot.element.x + cos(rad) * lineRotateLength.element
                                                                    var newFreeY = lineRotatePivot.element.y + sin(rad) * lineRotateLength.element
                                                                    val sealTol = (24f / editor.zoomScale.coerceAtLeast(0.25f)).coerceIn(14f, 40f)
                                                                    val rotSeal = findBestSealEndpoint(editor, el.index, Offset(newFreeX, newFreeY), sealTol)
                                                                    // A seal point within 24 / zoom (14..40) replaces
                                                                    // the free end, but one within 8 units of the pivot
                                                                    // is ignored, since it would shrink the line onto
                                                                    // its own anchor. Sealing can change the line's
                                                                    // length.
                                                                    if (rotSeal != null && hypot(
                                                                            (rotSeal.x - lineRotatePivot.element.x).toDouble(),
                                                                            (rotSeal.y - lineRotatePivot.element.y).toDouble()
                                                                        ) > 8.0
                                                                    ) {
                                                                        newFreeX = rotSeal.x
                                                                        newFreeY = rotSeal.y
                                                                        if (editor.activeSealSnapPoint == null) {
                                                                            runCatching { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) }
                                                                        }
                                                                        editor.activeSealSnapPoint = rotSeal
                                                                    } else {
                                                                        editor.activeSealSnapPoint = null
                                                                    }
                                                                    // Mode 1 keeps x, y as the pivot and moves x2, y2;
                                                                    // mode 2 keeps x2, y2 and moves x, y.
                                                                    if (lineRotateAnchorMode.element == 1) {
                                                                        sh.x = lineRotatePivot.element.x
                                                                        sh.y = lineRotatePivot.element.y
                                                                        sh.x2 = newFreeX
                                                                        sh.y2 = newFreeY
                                                                    } else {
                                                                        sh.x2 = lineRotatePivot.element.x
                                                                        sh.y2 = lineRotatePivot.element.y
                                                                        sh.x = newFreeX
                                                                        sh.y = newFreeY
                                                                    }
                                                                    // The continuous-line chain end follows the swung
                                                                    // end when that end was the chain end.
                                                                    if (lastLineEndWasMovingEnd.element) {
                                                                        editor.lastLineEnd = Offset(newFreeX, newFreeY)
                                                                    }
                                                                }
                                                            }
                                                            "polygon", "pen" -> {
                                                                // Polygons and pens turn every point by the
                                                                // unsnapped step delta about the bounds centre, then
                                                                // reset x, y, x2 and y2 to the new bounding box.
                                                                // Their rotation field is left as it was.
                                                                val pts = sh.points
                                                                if (!pts.isNullOrEmpty()) {
                                                                    val cosA = cos(deltaRad)
                                                                    val sinA = sin(deltaRad)
                                                                    for (point in pts) {
                                                                        val px = point.x - cx
                                                                        val py = point.y - cy
                                                                        point.x = cx + px * cosA - py * sinA
                                                                        point.y = cy + px * sinA + py * cosA
                                                                    }
                                                                    sh.x = pts.minOf { it.x }
                                                                    sh.y = pts.minOf { it.y }
                                                                    sh.x2 = pts.maxOf { it.x }
                                                                    sh.y2 = pts.maxOf { it.y }
                                                                }
                                                            }
                                                            else -> sh.rotation = softRotDeg
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Refresh immediately
                                editor.allPagesAnnotations[editor.currentPage] = editor.activePageAnnotations.deepCopy()
                                // After each applied step the whole page is deep-copied into
                                // allPagesAnnotations and a redraw is requested. dragLastCanvasPt
                                // then becomes this point and feeds the next step's ROTATE and
                                // polygon deltas.
                                editor.redrawTrigger++
                                dragLastCanvasPt = curCanvasPt
                            }
                        } else if (editor.activeTool == DrawingTool.PEN) {
                            // Pen moves append one canvas point per event, with no spacing filter,
                            // and request a redraw.
                            penPoints.add(Point2D(curCanvasPt.x, curCanvasPt.y))
                            editor.redrawTrigger++
                        } else if (inProgressShape != null) {
                            // Shape in-progress update
                            dragLastCanvasPt = curCanvasPt
                            // Only line-like previews show the loupe, and only after the
                            // threshold. "polygon" is in the list because a line preview turns
                            // into a polygon while it would close a loop.
                            if (listOf("line", "polygon", "arrow", "ruler").contains(inProgressShape.type)) {
                                if (hasMovedSignificantly.element) {
                                    editor.loupeScreenPt = curScreenPt
                                    editor.loupeCanvasPt = curCanvasPt
                                }
                            }
                            // The loop tolerances are 65 / zoom clamped to 38..95 for corners and
                            // 60 / zoom clamped to 34..90 for closing; at zoom 1 they are 65 and
                            // 60. Loop closing is tried only with the plain line tool, outside
                            // calibration and after the threshold.
                            val cornerTol = (65f / editor.zoomScale.coerceAtLeast(0.25f)).coerceIn(38f, 95f)
                            val closeTol = (60f / editor.zoomScale.coerceAtLeast(0.25f)).coerceIn(34f, 90f)
                            val loopMatch = if (editor.activeTool == DrawingTool.LINE && !editor.isCalibratingScale && hasMovedSignificantly.element) {
                                editor.findClosableLineLoop(shapeStartPt, curCanvasPt, cornerTol, closeTol)
                            } else null
                            // While a loop would close, the preview is a polygon through the
                            // loop's vertices, from the start to loopMatch.snapEndPt, with the
                            // current fill setting.
                            var nextShape = if (loopMatch != null) {
                                // Preview the closed loop as a polygon
                                inProgressShape.copy(
                                    type = "polygon",
                                    x = shapeStartPt.x,
                                    y = shapeStartPt.y,
                                    x2 = loopMatch.snapEndPt.x,
                                    y2 = loopMatch.snapEndPt.y,
                                    points = loopMatch.vertices.map { Point2D(it.x, it.y) }.toMutableList(),
                                    fill = editor.fillShape
                                )
                            } else if (inProgressShape.type == "triangle") {
                                // Triangles are forced into square extents: the larger of |dx| and
                                // |dy| is used for both sides, and each side keeps its own sign.
                                // Example: dx 30 and dy −10 give side 30, so x2 = x + 30 and y2 =
                                // y − 30.
                                val tdx = curCanvasPt.x - shapeStartPt.x
                                val tdy = curCanvasPt.y - shapeStartPt.y
                                val side = max(abs(tdx), abs(tdy))
                                val sx = if (tdx >= 0f) side else -side
                                val sy = if (tdy >= 0f) side else -side
                                inProgressShape.copy(
                                    x = shapeStartPt.x,
                                    y = shapeStartPt.y,
                                    x2 = shapeStartPt.x + sx,
                                    y2 = shapeStartPt.y + sy
                                )
                            } else if (listOf(DrawingTool.LINE, DrawingTool.ARROW, DrawingTool.RULER).contains(editor.activeTool)) {
                                // Every branch below writes the tool id as the type and clears
                                // points. This turns a polygon preview from an earlier event back
                                // into a line once the loop stops matching.
                                val id = editor.activeTool.id
                                // End snapping applies only to LINE outside calibration, with
                                // shapeStartPt passed as the third argument. A snap point within
                                // 10 units of the start is not used, so the end cannot collapse
                                // onto the start.
                                val snapEnd = if (editor.activeTool == DrawingTool.LINE && !editor.isCalibratingScale) {
                                    editor.findNearestLineEndpoint(curCanvasPt, endpointSnapTol, shapeStartPt)
                                } else null
                                if (snapEnd != null && hypot((snapEnd.x - shapeStartPt.x).toDouble(), (snapEnd.y - shapeStartPt.y).toDouble()) > 10.0) {
                                    inProgressShape.copy(
                                        type = id,
                                        x = shapeStartPt.x,
                                        y = shapeStartPt.y,
                                        x2 = snapEnd.x,
                                        y2 = snapEnd.y,
                                        points = null
                                    )
                                } else if (editor.angleSnapEnabled) {
                                    // With angle snapping on, the drag angle in 0..360 goes
                                    // through applySoftAngleSnap. If the angle changed and the
                                    // line is longer than 8, the end is placed at the snapped
                                    // angle with the same length. Example: if a raw 43 is snapped
                                    // to 45 at length 100, the end lands about (70.7, 70.7) from
                                    // the start.
                                    val ldx = curCanvasPt.x - shapeStartPt.x
                                    val ldy = curCanvasPt.y - shapeStartPt.y
                                    val len = hypot(ldx, ldy)
                                    val rawDeg = (Math.toDegrees(atan2(ldy.toDouble(), ldx.toDouble())).toFloat() % 360f + 360f) % 360f
                                    val snappedDeg = editor.applySoftAngleSnap(rawDeg)
                                    if (snappedDeg != rawDeg && len > 8f) {
                                        val rad = (snappedDeg * PI / 180.0).toFloat()
                                        inProgressShape.copy(
                                            type = id,
                                            x = shapeStartPt.x,
                                            y = shapeStartPt.y,
                                            x2 = shapeStartPt.x + cos(rad) * len,
                                            y2 = shapeStartPt.y + len * sin(rad),
                                            points = null
                                        )
                                    } else {
                                        inProgressShape.copy(
                                            type = id,
                                            x = shapeStartPt.x,
                                            y = shapeStartPt.y,
                                            x2 = curCanvasPt.x,
                                            y2 = curCanvasPt.y,
                                            points = null
                                        )
                                    }
                                } else {
                                    inProgressShape.copy(
                                        type = id,
                                        x = shapeStartPt.x,
                                        y = shapeStartPt.y,
                                        x2 = curCanvasPt.x,
                                        y2 = curCanvasPt.y,
                                        points = null
                                    )
                                }
                            } else {
                                // Rectangles and circles simply span from the start to the current
                                // point.
                                inProgressShape.copy(
                                    x = shapeStartPt.x,
                                    y = shapeStartPt.y,
                                    x2 = curCanvasPt.x,
                                    y2 = curCanvasPt.y
                                )
                            }

                            // Align new closed shapes with existing shapes of the same kind
                            if (listOf("triangle", "rect", "circle").contains(nextShape.type)) {
                                // New rectangles, circles and triangles align with existing shapes
                                // of the same type, found under a "shape:" key, after the
                                // threshold. Horizontally the centre snaps first, then the bottom
                                // edge; vertically only the centre snaps. snapTol is 14 / zoom
                                // (8..22) and guideTol is 75 / zoom (40..110), with zoom floored
                                // at 0.3.
                                val shapeCandidates = editor.getAllSameTypeGeometries(null, "shape:" + nextShape.type)
                                if (shapeCandidates.isNotEmpty() && hasMovedSignificantly.element) {
                                    val snapTol = (14f / editor.zoomScale.coerceAtLeast(0.3f)).coerceIn(8f, 22f)
                                    val guideTol = (75f / editor.zoomScale.coerceAtLeast(0.3f)).coerceIn(40f, 110f)
                                    val rawGeo = editor.getShapeGeometry(nextShape, -1)
                                    val horizMatch = editor.findBestAxisAlignment(rawGeo.centerX, rawGeo.centerY, shapeCandidates, true, guideTol)
                                    val vertMatch = editor.findBestAxisAlignment(rawGeo.centerX, rawGeo.centerY, shapeCandidates, false, guideTol)
                                    var snappedHoriz = false
                                    var snappedVert = false
                                    // A snap moves y and y2 by the same amount, so the preview
                                    // keeps its height. Example: reference centre y 200, preview
                                    // centre 195 and snapTol 14 add 5 to both y values.
                                    if (horizMatch != null) {
                                        val refGeo = horizMatch.first
                                        val diffCenterY = refGeo.centerY - rawGeo.centerY
                                        val diffBottomY = refGeo.bottom - rawGeo.bottom
                                        if (abs(diffCenterY) <= snapTol) {
                                            nextShape = nextShape.copy(y = nextShape.y + diffCenterY, y2 = nextShape.y2 + diffCenterY)
                                            snappedHoriz = true
                                        } else if (abs(diffBottomY) <= snapTol) {
                                            nextShape = nextShape.copy(y = nextShape.y + diffBottomY, y2 = nextShape.y2 + diffBottomY)
                                            snappedHoriz = true
                                        }
                                    }
                                    // Vertically only the centre is compared, and x and x2 move
                                    // together so the width is kept.
                                    if (vertMatch != null) {
                                        val diffCenterX = vertMatch.first.centerX - rawGeo.centerX
                                        if (abs(diffCenterX) <= snapTol) {
                                            nextShape = nextShape.copy(x = nextShape.x + diffCenterX, x2 = nextShape.x2 + diffCenterX)
                                            snappedVert = true
                                        }
                                    }
                                    // The guide is judged after snapping. For the horizontal axis
                                    // it uses the smaller of the centre and bottom offsets. A
                                    // guide is drawn only when the chosen axis is within guideTol,
                                    // and ties go horizontal.
                                    val finalGeo = editor.getShapeGeometry(nextShape, -1)
                                    val diffY = if (horizMatch != null) {
                                        min(
                                            abs(finalGeo.centerY - horizMatch.first.centerY),
                                            abs(finalGeo.bottom - horizMatch.first.bottom)
                                        )
                                    } else Float.MAX_VALUE
                                    val diffX = if (vertMatch != null) abs(finalGeo.centerX - vertMatch.first.centerX) else Float.MAX_VALUE
                                    val useHoriz = when {
                                        horizMatch != null && vertMatch == null -> true
                                        vertMatch != null && horizMatch == null -> false
                                        horizMatch != null && vertMatch != null -> when {
                                            snappedHoriz && !snappedVert -> true
                                            snappedVert && !snappedHoriz -> false
                                            else -> diffY <= diffX
                                        }
                                        else -> false
                                    }
                                    if (useHoriz && horizMatch != null && diffY <= guideTol) {
                                        val refGeo = horizMatch.first
                                        val dPx = hypot(finalGeo.centerX - refGeo.centerX, finalGeo.centerY - refGeo.centerY)
                                        editor.smartAlignmentGuide = SmartAlignmentGuide(
                                            refGeo, finalGeo.centerX, finalGeo.centerY,
                                            finalGeo.left, finalGeo.top, finalGeo.right, finalGeo.bottom,
                                            true, snappedHoriz, dPx, horizMatch.second
                                        )
                                    } else if (!useHoriz && vertMatch != null && diffX <= guideTol) {
                                        val refGeo = vertMatch.first
                                        val dPx = hypot(finalGeo.centerX - refGeo.centerX, finalGeo.centerY - refGeo.centerY)
                                        editor.smartAlignmentGuide = SmartAlignmentGuide(
                                            refGeo, finalGeo.centerX, finalGeo.centerY,
                                            finalGeo.left, finalGeo.top, finalGeo.right, finalGeo.bottom,
                                            false, snappedVert, dPx, vertMatch.second
                                        )
                                    } else {
                                        editor.smartAlignmentGuide = null
                                    }
                                }
                            }
                            editor.inProgressShape = nextShape
                            editor.redrawTrigger++
                        }
                        // Every single-finger event is consumed, whichever branch handled it.
                        pt.consume()
                    }
                }

                // The gesture ends on the first event with no pointer pressed. The loupe and seal
                // highlight are always cleared; everything else is skipped after a pinch or a long
                // press.
                if (!event.changes.any { it.pressed }) {
                    // Release
                    longPressJob?.cancel()
                    editor.loupeScreenPt = null
                    editor.loupeCanvasPt = null
                    editor.activeSealSnapPoint = null // Drop magnetic highlight on gesture release

                    if (!isMultiTouchPinch.element && !longPressTriggered.element) {
                        // finalShape is read before the preview is cleared, so the shape tools
                        // below commit what was last previewed, snaps included.
                        var finalShape = editor.inProgressShape
                        editor.inProgressShape = null

                        // Double-tap detection runs only for taps that did not move, with the pan
                        // tool or on empty canvas in SELECT. Two such taps make a double tap when
                        // the second press comes less than 320 ms after the first and within 55
                        // screen pixels of it.
                        if (!hasMovedSignificantly.element && (
                                editor.activeTool == DrawingTool.PAN ||
                                    (editor.activeTool == DrawingTool.SELECT && dragTarget == null)
                                )
                        ) {
                            val isDoubleTap = (downTimeMs - lastTapTimeMs.element < 320L) &&
                                    (hypot(
                                        (startScreenPt.x - lastTapScreenPt.element.x).toDouble(),
                                        (startScreenPt.y - lastTapScreenPt.element.y).toDouble()
                                    ) < 55.0)
                            if (isDoubleTap) {
                                // Double tap zooms in around the tap point, or resets to the fitted view
                                val viewCenterX = editor.viewportSize.width / 2f
                                val viewCenterY = editor.viewportSize.height / 2f
                                // Below 2.1 × the fitted scale, a double tap zooms in 2.2 × around
                                // the tap point, capped at 12 × fitted. Otherwise it resets to the
                                // fitted scale with zero pan. Example with fitted scale 1: 1.0
                                // goes to 2.2, and the next double tap resets to 1.0.
                                if (editor.zoomScale < editor.initialFitScale * 2.1f) {
                                    val targetScale = (editor.zoomScale * 2.2f).coerceAtMost(editor.initialFitScale * 12.0f)
                                    val scaleFactor = targetScale / editor.zoomScale
                                    editor.panOffsetX = (startScreenPt.x - viewCenterX) * (1f - scaleFactor) + editor.panOffsetX * scaleFactor
                                    editor.panOffsetY = (startScreenPt.y - viewCenterY) * (1f - scaleFactor) + editor.panOffsetY * scaleFactor
                                    editor.zoomScale = targetScale
                                } else {
                                    editor.zoomScale = editor.initialFitScale
                                    editor.panOffsetX = 0f
                                    editor.panOffsetY = 0f
                                }
                                // Clearing the time keeps a third quick tap from counting as
                                // another double tap. A single tap is stored as the reference for
                                // the next one.
                                lastTapTimeMs.element = 0L
                            } else {
                                lastTapTimeMs.element = downTimeMs
                                lastTapScreenPt.element = startScreenPt
                            }
                        }

                        // A short tap on the already selected element cycles the manipulation mode
                        if (!hasMovedSignificantly.element && wasAlreadySelectedOnDown && editor.selectedElement != null && editor.activeTool != DrawingTool.ERASER && editor.activeTool != DrawingTool.BREAK) {
                            // This also covers a line tool pressed on a selected line, because
                            // that press sets wasAlreadySelectedOnDown without a drag target. The
                            // eraser and break tools are left out.
                            editor.selectionManipMode = editor.selectionManipMode.next()
                        } else {
                            when (editor.activeTool) {
                                // SELECT has nothing to commit; its changes were applied during
                                // the drag.
                                DrawingTool.SELECT -> {}
                                DrawingTool.PEN -> {
                                    // A one-point stroke, such as a plain tap, is dropped.
                                    // Otherwise an undo snapshot comes first, then a pen shape
                                    // built over a separate ArrayList copy of penPoints is
                                    // appended and the page copy is refreshed.
                                    if (penPoints.size > 1) {
                                        editor.pushUndoSnapshot()
                                        val ptsList = ArrayList<Point2D>(penPoints)
                                        editor.activePageAnnotations.shapes.add(
                                            ShapeAnnotation(
                                                type = "pen",
                                                points = ptsList,
                                                color = editor.drawColorHex,
                                                lineWidth = editor.lineWidthPx,
                                                userId = viewModel.currentUser.id
                                            )
                                        )
                                        editor.allPagesAnnotations[editor.currentPage] = editor.activePageAnnotations.deepCopy()
                                    }
                                }
                                DrawingTool.PIN -> {
                                    if (!hasMovedSignificantly.element) {
                                        // The "Standard Pin" type is looked up under the key
                                        // "pin:Pin"; other base types use their own name.
                                        val base = if (editor.selectedPinBaseType == "Standard Pin") "Pin" else editor.selectedPinBaseType
                                        val prevPin = editor.findPreviousSameTypeGeometry(null, "pin:$base")
                                        val snapTol = (28f / editor.zoomScale.coerceAtLeast(0.3f)).coerceIn(14f, 44f)
                                        // A new pin takes the previous same-type pin's centre y
                                        // when the tap is within 28 / zoom (14..44) of it, which
                                        // lines pins up in a row; x stays where tapped.
                                        // preparePinPlacement receives the adjusted point.
                                        val alignedPt = if (prevPin != null && abs(startCanvasPt.y - prevPin.centerY) <= snapTol) {
                                            Offset(startCanvasPt.x, prevPin.centerY)
                                        } else startCanvasPt
                                        editor.preparePinPlacement(alignedPt)
                                    }
                                }
                                DrawingTool.PHOTO -> {
                                    // Like the pin and text tools, the photo tool acts only when
                                    // the finger did not pass the threshold.
                                    if (!hasMovedSignificantly.element) {
                                        // Tapping an existing photo selects it in MOVE mode and
                                        // opens its action menu by index. Anywhere else, the tap
                                        // prepares a new photo at the aligned point and clears any
                                        // editing index, URI and caption left over.
                                        val existingHit = editor.findElementAtCoords(startCanvasPt)
                                        if (existingHit != null && existingHit.type == "photo") {
                                            editor.selectedElement = existingHit
                                            editor.selectionManipMode = SelectionManipMode.MOVE
                                            editor.photoActionMenuIndex = existingHit.index
                                        } else {
                                            val prevPhoto = editor.findPreviousSameTypeGeometry(null, "photo")
                                            val snapTol = (28f / editor.zoomScale.coerceAtLeast(0.3f)).coerceIn(14f, 44f)
                                            val alignedPt = if (prevPhoto != null && abs(startCanvasPt.y - prevPhoto.centerY) <= snapTol) {
                                                Offset(startCanvasPt.x, prevPhoto.centerY)
                                            } else startCanvasPt
                                            editor.editingPhotoIndex = null
                                            editor.pendingPhotoCoords = alignedPt
                                            editor.pendingPhotoUri = null
                                            editor.photoCaptionInput = ""
                                        }
                                    }
                                }
                                DrawingTool.TEXT -> {
                                    if (!hasMovedSignificantly.element) {
                                        val existingHit = editor.findElementAtCoords(startCanvasPt)
                                        if (existingHit != null && existingHit.type == "text") {
                                            editor.openEditTextForIndex(existingHit.index)
                                        } else {
                                            val prevText = editor.findPreviousSameTypeGeometry(null, "text")
                                            val snapTol = (28f / editor.zoomScale.coerceAtLeast(0.3f)).coerceIn(14f, 44f)
                                            // A new text near the previous text's centre height
                                            // goes to that text's bottom minus 4, not to its
                                            // centre as pins and photos do; x stays at the tap.
                                            val alignedPt = if (prevText != null && abs(startCanvasPt.y - prevText.centerY) <= snapTol) {
                                                Offset(startCanvasPt.x, prevText.bottom - 4f)
                                            } else startCanvasPt
                                            // The text dialog fields are seeded from the current
                                            // text tool settings, with fillShape as the background
                                            // fill flag, before pendingTextCoords is set.
                                            editor.editingTextIndex = null
                                            editor.textDialogInput = ""
                                            editor.textDialogLayout = editor.textLayoutMode
                                            editor.textDialogHasBorder = editor.textHasBorder
                                            editor.textDialogFillBg = editor.fillShape
                                            editor.textDialogFillColorHex = editor.textFillColorHex
                                            editor.pendingTextCoords = alignedPt
                                        }
                                    }
                                }
                                DrawingTool.EDIT_PDF_TEXT -> {
                                    if (!hasMovedSignificantly.element) {
                                        val existingHit = editor.findElementAtCoords(startCanvasPt)
                                        if (existingHit != null && existingHit.type == "text") {
                                            // A tap on a text annotation reopens it in the PDF
                                            // text replace modal as a PdfTextItem that keeps its
                                            // annotation index. The rotation is converted from
                                            // degrees to radians, and fontSize is passed both as
                                            // an integer and as a float.
                                            val tObj = editor.activePageAnnotations.texts[existingHit.index]
                                            editor.openPdfTextReplaceModal(
                                                PdfTextItem(
                                                    tObj.text,
                                                    tObj.x,
                                                    tObj.y,
                                                    tObj.origWidth,
                                                    tObj.fontSize,
                                                    tObj.fontSize.toFloat(),
                                                    tObj.fontWeight,
                                                    Math.toRadians(tObj.rotation.toDouble()),
                                                    angleDeg = tObj.origRotation,
                                                    layout = tObj.layout,
                                                    existingAnnotationIndex = existingHit.index
                                                )
                                            )
                                        } else {
                                            // Otherwise the PDF text under the tap is looked up.
                                            // If none is found, a status banner message is set.
                                            val pdfText = editor.findPdfTextItemAtCoords(startCanvasPt)
                                            if (pdfText != null) {
                                                editor.openPdfTextReplaceModal(pdfText)
                                            } else {
                                                viewModel.statusBannerMessage = "No PDF text detected at tap location. Try zooming in or using the Text tool."
                                            }
                                        }
                                    }
                                }
                                else -> {
                                    // For the remaining tools, shape previews are committed here.
                                    // With no preview, as with pan or eraser, nothing happens.
                                    if (finalShape != null) {
                                        // dist is the straight length between the shape's two
                                        // corner points, and it is also used as the ruler length.
                                        val dist = hypot(
                                            (finalShape.x2 - finalShape.x).toDouble(),
                                            (finalShape.y2 - finalShape.y).toDouble()
                                        )
                                        // During calibration, a ruler longer than 8 stores its
                                        // length as pendingCalibrationPxDist and pre-fills the
                                        // metres input with "1.0". Nothing is added to the page.
                                        if (editor.isCalibratingScale && editor.activeTool == DrawingTool.RULER) {
                                            if (dist > 8.0) {
                                                editor.pendingCalibrationPxDist = dist
                                                editor.calibrationMetersInput = "1.0"
                                            }
                                        } else if (dist > 4.0 && (hasMovedSignificantly.element ||
                                                editor.continuousLineMode && editor.lastLineEnd != null &&
                                                listOf(DrawingTool.LINE, DrawingTool.ARROW, DrawingTool.RULER).contains(editor.activeTool))
                                        ) {
                                            // A shape is committed when it is longer than 4 and
                                            // the finger passed the threshold, or when the tool is
                                            // chaining from lastLineEnd, where even a tap draws
                                            // from the previous end to the tap point.
                                            val cornerTol = (65f / editor.zoomScale.coerceAtLeast(0.25f)).coerceIn(38f, 95f)
                                            val closeTol = (60f / editor.zoomScale.coerceAtLeast(0.25f)).coerceIn(34f, 90f)
                                            // Loop closure is tested first on the final endpoints,
                                            // which may be snapped, and then on the raw segment
                                            // from the start to the last move point. A snap that
                                            // moved the end away from the loop therefore does not
                                            // prevent the loop from closing.
                                            val closeLoop = if (editor.activeTool == DrawingTool.LINE) {
                                                editor.findClosableLineLoop(
                                                    Offset(finalShape.x, finalShape.y),
                                                    Offset(finalShape.x2, finalShape.y2),
                                                    cornerTol,
                                                    closeTol
                                                ) ?: editor.findClosableLineLoop(shapeStartPt, dragLastCanvasPt, cornerTol, closeTol)
                                            } else null
                                            // One undo snapshot covers either outcome below.
                                            editor.pushUndoSnapshot()
                                            if (closeLoop != null) {
                                                // Closed loop of lines becomes a polygon
                                                val polyIdx = editor.mergeClosedLineLoopIntoPolygon(
                                                    closeLoop,
                                                    editor.drawColorHex,
                                                    editor.fillShape,
                                                    editor.lineWidthPx,
                                                    viewModel.currentUser.id
                                                )
                                                editor.allPagesAnnotations[editor.currentPage] = editor.activePageAnnotations.deepCopy()
                                                editor.lastLineEnd = null
                                                // mergeClosedLineLoopIntoPolygon returns the
                                                // polygon's index, and it is selected only when that
                                                // index falls inside the shapes list. Clearing
                                                // lastLineEnd ends the line chain.
                                                if (polyIdx >= 0 && polyIdx < editor.activePageAnnotations.shapes.size) {
                                                    editor.selectedElement = SelectedElementRef("shape", polyIdx)
                                                    editor.selectionManipMode = SelectionManipMode.MOVE
                                                }
                                            } else {
                                                // A polygon preview whose loop no longer matched at
                                                // release is saved as a plain line with no points.
                                                if (finalShape.type == "polygon") {
                                                    finalShape = finalShape.copy(type = "line", points = null)
                                                }
                                                // Regular geometry shape saved
                                                editor.activePageAnnotations.shapes.add(finalShape)
                                                editor.allPagesAnnotations[editor.currentPage] = editor.activePageAnnotations.deepCopy()
                                                // In continuous mode nothing is selected and the end
                                                // becomes the next start. A chained ruler adds its
                                                // length divided by scaleRatio to rulerTotalMeters
                                                // when the ratio is positive. Example: dist 200 and
                                                // scaleRatio 50 add 4.0.
                                                if (editor.continuousLineMode &&
                                                    listOf(DrawingTool.LINE, DrawingTool.ARROW, DrawingTool.RULER).contains(editor.activeTool)
                                                ) {
                                                    editor.selectedElement = null
                                                    editor.lastLineEnd = Offset(finalShape.x2, finalShape.y2)
                                                    if (editor.activeTool == DrawingTool.RULER && editor.scaleRatio != null) {
                                                        if (editor.scaleRatio!! > 0.0) {
                                                            editor.rulerTotalMeters = editor.rulerTotalMeters + dist / editor.scaleRatio!!
                                                        }
                                                    }
                                                } else {
                                                    // Outside continuous mode, the new shape, which is
                                                    // last in the list, is selected in MOVE mode.
                                                    val newSel = SelectedElementRef("shape", editor.activePageAnnotations.shapes.lastIndex)
                                                    editor.selectedElement = newSel
                                                    editor.selectionManipMode = SelectionManipMode.MOVE
                                                }
                                            }
                                        } else if (!hasMovedSignificantly.element && dragTarget == null) {
                                            // A tap that produced no committed shape selects the
                                            // element it hits, or advances the mode if that
                                            // element is already selected.
                                            val hitExisting = editor.findElementAtCoords(startCanvasPt)
                                            if (hitExisting != null) {
                                                if (hitExisting == editor.selectedElement) {
                                                    editor.selectionManipMode = editor.selectionManipMode.next()
                                                } else {
                                                    editor.selectedElement = hitExisting
                                                    editor.selectionManipMode = SelectionManipMode.MOVE
                                                }
                                            } else if (editor.activeTool == DrawingTool.TRIANGLE) {
                                                // A tap places a triangle sized like the previous one
                                                val prevTri = editor.findPreviousSameTypeGeometry(null, "shape:triangle")
                                                // A triangle-tool tap on empty canvas places a
                                                // triangle the size of the previous one, or 40 × 40
                                                // if there is none; half sizes below 14 are raised
                                                // to 14. Example: with no previous triangle, the box
                                                // reaches 20 each way from the tap.
                                                val halfW = ((prevTri?.width ?: 40f) / 2f).coerceAtLeast(14f)
                                                val halfH = ((prevTri?.height ?: 40f) / 2f).coerceAtLeast(14f)
                                                val snapTol = (28f / editor.zoomScale.coerceAtLeast(0.3f)).coerceIn(14f, 44f)
                                                // y snaps to the previous triangle's centre within
                                                // 28 / zoom (14..44), as pins and photos do.
                                                val tapY = if (prevTri != null && abs(startCanvasPt.y - prevTri.centerY) <= snapTol) {
                                                    prevTri.centerY
                                                } else startCanvasPt.y
                                                // The placed triangle gets its own undo snapshot and
                                                // keeps the tapped preview's style with new corners.
                                                editor.pushUndoSnapshot()
                                                editor.activePageAnnotations.shapes.add(
                                                    finalShape.copy(
                                                        x = startCanvasPt.x - halfW,
                                                        y = tapY - halfH,
                                                        x2 = startCanvasPt.x + halfW,
                                                        y2 = tapY + halfH
                                                    )
                                                )
                                                val newSel = SelectedElementRef("shape", editor.activePageAnnotations.shapes.lastIndex)
                                                editor.selectedElement = newSel
                                                editor.selectionManipMode = SelectionManipMode.MOVE
                                                val newGeo = editor.getElementGeometry(newSel)
                                                // A guide to the previous triangle appears when the
                                                // new centre ends within 2 units of its centre
                                                // height.
                                                if (prevTri != null && newGeo != null && abs(newGeo.centerY - prevTri.centerY) <= 2f) {
                                                    val dPx = hypot(newGeo.centerX - prevTri.centerX, newGeo.centerY - prevTri.centerY)
                                                    editor.smartAlignmentGuide = SmartAlignmentGuide(
                                                        prevTri, newGeo.centerX, newGeo.centerY,
                                                        newGeo.left, newGeo.top, newGeo.right, newGeo.bottom,
                                                        true, true, dPx
                                                    )
                                                }
                                                editor.allPagesAnnotations[editor.currentPage] = editor.activePageAnnotations.deepCopy()
                                            } else {
                                                // Any other shape tool tapped on empty canvas clears
                                                // the selection.
                                                editor.selectedElement = null
                                                editor.smartAlignmentGuide = null
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // A single redraw covers every release outcome except pinch and long
                        // press, which skip it.
                        editor.redrawTrigger++
                    }
                    // Returning ends handle() for this gesture.
                    return
                }
            }
        }
    }

    /**
     * Each helper takes the session state as a parameter and only reads activePageAnnotations.
     */
    companion object {
        /**
         * Reports whether a point lies within tol (8 by default) of another shape. A match is a
         * polygon vertex, either endpoint of a two-point line, arrow or ruler, a distToSegment
         * result within tol for that line, or a rectangle corner. Circles, triangles, pens and
         * lines with points never match, and the shape at shapeIndex is skipped.
         */
        private fun isLineEndpointConnected(
            state: EditorSessionState,
            shapeIndex: Int,
            px: Float,
            py: Float,
            tol: Float = 8f,
        ): Boolean {
            // Returns true at the first match, so the order of the shapes does not change the
            // result.
            state.activePageAnnotations.shapes.forEachIndexed { idx, other ->
                if (idx == shapeIndex) return@forEachIndexed
                val otherPoints = other.points
                // Connect to any line / arrow / ruler endpoint or segment, or polygon vertex
                if (other.type in listOf("line", "arrow", "ruler") || (other.type == "polygon" && otherPoints != null && otherPoints.isNotEmpty())) {
                    // Polygons connect at their vertices
                    if (other.type == "polygon" && otherPoints != null && otherPoints.isNotEmpty()) {
                        for (it in otherPoints) {
                            if (hypot((it.x - px).toDouble(), (it.y - py).toDouble()) <= tol) return true
                        }
                    } else if (other.type in listOf("line", "arrow", "ruler") && (otherPoints == null || otherPoints.isEmpty())) {
                        if (hypot((other.x - px).toDouble(), (other.y - py).toDouble()) <= tol ||
                            hypot((other.x2 - px).toDouble(), (other.y2 - py).toDouble()) <= tol ||
                            distToSegment(px, py, other.x, other.y, other.x2, other.y2) <= tol
                        ) return true
                    }
                } else if (other.type == "rect") {
                    // Rectangle corners are rebuilt from min and max, so either stored corner
                    // order works.
                    val minX = min(other.x, other.x2); val maxX = max(other.x, other.x2)
                    val minY = min(other.y, other.y2); val maxY = max(other.y, other.y2)
                    val corners = listOf(Offset(minX, minY), Offset(maxX, minY), Offset(maxX, maxY), Offset(minX, maxY))
                    for (corner in corners) {
                        if (hypot((corner.x - px).toDouble(), (corner.y - py).toDouble()) <= tol) return true
                    }
                }
            }
            // False when nothing matches, including an empty page or a page holding only this
            // shape.
            return false
        }

        /**
         * Finds the closest seal point to pt within maxTol among other shapes' line endpoints,
         * polygon vertices and rectangle corners, leaving out excludeIdx. Unlike
         * isLineEndpointConnected it ignores segments, so only points attract. Returns null when
         * nothing lies within maxTol.
         */
        private fun findBestSealEndpoint(state: EditorSessionState, excludeIdx: Int, pt: Offset, maxTol: Float): Offset? {
            var bestPt: Offset? = null
            // bestDist starts at maxTol and shrinks as candidates are found. The <= test lets a
            // later candidate at an equal distance replace an earlier one: with maxTol 24 and two
            // candidates at 10, the second wins.
            var bestDist = maxTol
            state.activePageAnnotations.shapes.forEachIndexed { idx, other ->
                if (idx == excludeIdx) return@forEachIndexed
                val otherPoints = other.points
                // Candidates: line / arrow / ruler endpoints, rect corners and polygon vertices
                if (other.type in listOf("line", "arrow", "ruler") && (otherPoints == null || otherPoints.isEmpty())) {
                    listOf(Offset(other.x, other.y), Offset(other.x2, other.y2)).forEach { cand ->
                        val d = (hypot((cand.x - pt.x).toDouble(), (cand.y - pt.y).toDouble())).toFloat()
                        if (d <= bestDist) { bestDist = d; bestPt = cand }
                    }
                } else if (other.type == "polygon" && otherPoints != null && otherPoints.isNotEmpty()) {
                    otherPoints.forEach { p ->
                        val cand = Offset(p.x, p.y)
                        val d = (hypot((cand.x - pt.x).toDouble(), (cand.y - pt.y).toDouble())).toFloat()
                        if (d <= bestDist) { bestDist = d; bestPt = cand }
                    }
                } else if (other.type == "rect") {
                    val minX = min(other.x, other.x2); val maxX = max(other.x, other.x2)
                    val minY = min(other.y, other.y2); val maxY = max(other.y, other.y2)
                    val corners = listOf(Offset(minX, minY), Offset(maxX, minY), Offset(maxX, maxY), Offset(minX, maxY))
                    corners.forEach { cand ->
                        val d = (hypot((cand.x - pt.x).toDouble(), (cand.y - pt.y).toDouble())).toFloat()
                        if (d <= bestDist) { bestDist = d; bestPt = cand }
                    }
                }
            }
            return bestPt
        }

        /**
         * Seeds the drag reference holders for the target from its geometry and the press point.
         * Most holders are set only for the target types that use them, and the rest keep their
         * previous values. The resize distances are floored at 10, so later ratios never divide by
         * a tiny number.
         */
        private fun initDragTargetReferences(
            state: EditorSessionState,
            resizeInitCenter: Ref.ObjectRef<Offset>,
            initialDistFromCenter: Ref.FloatRef,
            startCanvasPt: Offset,
            dragStartElementCenter: Ref.ObjectRef<Offset>,
            initialTextFontSize: Ref.IntRef,
            dragAccumRotationDeg: Ref.FloatRef,
            initialElementScale: Ref.FloatRef,
            resizeInitVec: Ref.ObjectRef<Offset>,
            resizeStartAnchorDist: Ref.FloatRef,
            dragStartLineP1: Ref.ObjectRef<Offset>,
            dragStartLineP2: Ref.ObjectRef<Offset>,
            lineRotateAnchorMode: Ref.IntRef,
            resizeMovingEndIsX2: Ref.BooleanRef,
            resizeAnchorPt: Ref.ObjectRef<Offset>,
            lineRotatePivot: Ref.ObjectRef<Offset>,
            lineRotateLength: Ref.FloatRef,
            lastLineEndWasMovingEnd: Ref.BooleanRef,
            resizeInitDiag: Ref.FloatRef,
            tgt: SelectedElementRef,
        ) {
            // dragStartElementCenter comes from getElementGeometry and feeds MOVE;
            // resizeInitCenter and initialDistFromCenter come from getElementBounds and feed
            // RESIZE. Example: a press 30 from the bounds centre gives 30, and a press at the
            // centre gives 10.
            val geo = state.getElementGeometry(tgt)
            geo?.let { dragStartElementCenter.element = Offset(it.centerX, it.centerY) }

            val b = state.getElementBounds(tgt)
            if (b != null) {
                val cx = b.centerX()
                val cy = b.centerY()
                resizeInitCenter.element = Offset(cx, cy)
                initialDistFromCenter.element = hypot((startCanvasPt.x - cx).toDouble(), (startCanvasPt.y - cy).toDouble()).toFloat().coerceAtLeast(10f)
            }

            when (tgt.type) {
                "pin" -> {
                    val pin = state.activePageAnnotations.pins.getOrNull(tgt.index)
                    if (pin != null) {
                        // A stored scale of 0.1 or below is treated as 1, so a resize never starts
                        // from a near-zero base.
                        initialElementScale.element = if (pin.scale > 0.1f) pin.scale else 1f
                        dragAccumRotationDeg.element = pin.rotation
                    }
                }
                "text" -> {
                    val text = state.activePageAnnotations.texts.getOrNull(tgt.index)
                    if (text != null) {
                        initialTextFontSize.element = text.fontSize
                        dragAccumRotationDeg.element = text.rotation.toFloat()
                    }
                }
                "photo" -> {
                    val photo = state.activePageAnnotations.photos.getOrNull(tgt.index)
                    if (photo != null) {
                        initialElementScale.element = if (photo.scale > 0.1f) photo.scale else 1f
                        dragAccumRotationDeg.element = photo.rotation
                    }
                }
                "shape" -> {
                    val sh = state.activePageAnnotations.shapes.getOrNull(tgt.index)
                    if (sh != null) {
                        dragAccumRotationDeg.element = sh.rotation
                        // For circles, the vector from x, y to x2, y2 and the press distance from
                        // x, y seed the uniform scale.
                        if (sh.type == "circle") {
                            resizeInitVec.element = Offset(sh.x2 - sh.x, sh.y2 - sh.y)
                            resizeStartAnchorDist.element = hypot((startCanvasPt.x - sh.x).toDouble(), (startCanvasPt.y - sh.y).toDouble()).toFloat().coerceAtLeast(10f)
                        } else if (sh.type in listOf("line", "arrow", "ruler")) {
                            // For lines this seeds, in order: the press-time endpoints for MOVE,
                            // which ends touch other shapes, which end moves, the anchor, the
                            // rotation pivot and the starting angle.
                            dragStartLineP1.element = Offset(sh.x, sh.y)
                            dragStartLineP2.element = Offset(sh.x2, sh.y2)
                            // Check whether each endpoint touches another shape
                            val p1Connected = isLineEndpointConnected(state, tgt.index, sh.x, sh.y)
                            val p2Connected = isLineEndpointConnected(state, tgt.index, sh.x2, sh.y2)
                            // d1 and d2 are the press distances to the start and end points. When
                            // neither or both ends are connected, they pick the moving end: the
                            // nearer end moves, and a tie goes to x2, y2.
                            val d1 = hypot((startCanvasPt.x - sh.x).toDouble(), (startCanvasPt.y - sh.y).toDouble())
                            val d2 = hypot((startCanvasPt.x - sh.x2).toDouble(), (startCanvasPt.y - sh.y2).toDouble())
                            // Anchor mode: 1 = p1 connected, 2 = p2 connected, 3 = both, 0 = none
                            lineRotateAnchorMode.element = if (p1Connected && !p2Connected) 1
                            else if (p2Connected && !p1Connected) 2
                            else if (p1Connected && p2Connected) 3
                            else 0

                            resizeMovingEndIsX2.element = when (lineRotateAnchorMode.element) {
                                1 -> true
                                2 -> false
                                else -> d2 <= d1
                            }
                            // For lines, resizeInitVec always points from the anchor to the moving
                            // end, whichever field order the line uses.
                            if (resizeMovingEndIsX2.element) {
                                resizeAnchorPt.element = Offset(sh.x, sh.y)
                                resizeInitVec.element = Offset(sh.x2 - sh.x, sh.y2 - sh.y)
                            } else {
                                resizeAnchorPt.element = Offset(sh.x2, sh.y2)
                                resizeInitVec.element = Offset(sh.x - sh.x2, sh.y - sh.y2)
                            }
                            // The pivot is the connected end, or the midpoint when no end or both
                            // ends are connected.
                            lineRotatePivot.element = when (lineRotateAnchorMode.element) {
                                1 -> Offset(sh.x, sh.y)
                                2 -> Offset(sh.x2, sh.y2)
                                else -> Offset((sh.x + sh.x2) / 2f, (sh.y + sh.y2) / 2f)
                            }
                            val movingEndPt = if (resizeMovingEndIsX2.element) Offset(sh.x2, sh.y2) else Offset(sh.x, sh.y)
                            // The full line length, floored at 1. An anchored swing keeps the free
                            // end at this distance from the pivot.
                            lineRotateLength.element = hypot((sh.x2 - sh.x).toDouble(), (sh.y2 - sh.y).toDouble()).toFloat().coerceAtLeast(1f)
                            // For an anchored line, the running angle starts at the moving end's
                            // direction from the pivot, normalised to 0..360, so ROTATE can treat
                            // it as absolute. Example: pivot (0, 0) and moving end (0, 50) give
                            // 90.
                            if (lineRotateAnchorMode.element != 0) {
                                val angleDeg = Math.toDegrees(atan2((movingEndPt.y - lineRotatePivot.element.y).toDouble(), (movingEndPt.x - lineRotatePivot.element.x).toDouble())).toFloat()
                                dragAccumRotationDeg.element = ((angleDeg % 360f) + 360f) % 360f
                            }
                            // The line counts as the chain end when editor.lastLineEnd is within
                            // 10 of its moving end; with no chain this is false.
                            lastLineEndWasMovingEnd.element = state.lastLineEnd?.let {
                                hypot((it.x - movingEndPt.x).toDouble(), (it.y - movingEndPt.y).toDouble()) <= 10.0
                            } ?: false

                            resizeInitDiag.element = hypot(resizeInitVec.element.x.toDouble(), resizeInitVec.element.y.toDouble()).toFloat().coerceAtLeast(10f)
                            // The press distance from the anchor, which is the divisor of the
                            // RESIZE scale.
                            resizeStartAnchorDist.element = hypot((startCanvasPt.x - resizeAnchorPt.element.x).toDouble(), (startCanvasPt.y - resizeAnchorPt.element.y).toDouble()).toFloat().coerceAtLeast(10f)
                        } else if (sh.type in listOf("rect", "triangle")) {
                            // For rectangles and triangles, the resize anchor is the corner
                            // opposite the press, found in the shape's unrotated frame.
                            var minX = min(sh.x, sh.x2)
                            var maxX = max(sh.x, sh.x2)
                            var minY = min(sh.y, sh.y2)
                            var maxY = max(sh.y, sh.y2)
                            var w = maxX - minX
                            var h = maxY - minY
                            // A triangle that is flat in one direction gets a synthesised extent.
                            // A height under 5 with a width of at least 5 becomes width × 0.866,
                            // centred on the smaller y; width 60 gives 51.96. The reverse case
                            // uses height × 1.155.
                            if (sh.type == "triangle") {
                                if (h < 5f && w >= 5f) {
                                    h = w * 0.866f
                                    minY = min(sh.y, sh.y2) - h / 2f
                                    maxY = minY + h
                                } else if (w < 5f && h >= 5f) {
                                    w = h * 1.155f
                                    minX = min(sh.x, sh.x2) - w / 2f
                                    maxX = minX + w
                                }
                            }
                            val cx = (minX + maxX) / 2f
                            val cy = (minY + maxY) / 2f
                            resizeInitCenter.element = Offset(cx, cy)
                            // The press is rotated by minus the shape's rotation about the centre,
                            // the same transform the RESIZE step applies to the pointer.
                            val rad = (-sh.rotation * Math.PI / 180.0).toFloat().toDouble()
                            val dx0 = startCanvasPt.x - cx
                            val dy0 = startCanvasPt.y - cy
                            val lx = cx + Math.cos(rad).toFloat() * dx0 - Math.sin(rad).toFloat() * dy0
                            val ly = cy + Math.sin(rad).toFloat() * dx0 + Math.cos(rad).toFloat() * dy0
                            // The press picks the nearer vertical and horizontal edges, with ties
                            // going to maxX and maxY. The anchor is the opposite corner. Example:
                            // box 0..100 by 0..50 and local press (90, 10) give anchor (0, 50),
                            // moving corner (100, 0), vector (100, −50) and press distance
                            // hypot(90, 40) ≈ 98.5.
                            val dragLeft = abs(lx - minX) < abs(lx - maxX)
                            val dragTop = abs(ly - minY) < abs(ly - maxY)
                            val anchorX = if (dragLeft) maxX else minX
                            val anchorY = if (dragTop) maxY else minY
                            val movingX = if (dragLeft) minX else maxX
                            val movingY = if (dragTop) minY else maxY
                            resizeAnchorPt.element = Offset(anchorX, anchorY)
                            resizeInitVec.element = Offset(movingX - anchorX, movingY - anchorY)
                            resizeInitDiag.element = hypot(resizeInitVec.element.x.toDouble(), resizeInitVec.element.y.toDouble()).toFloat().coerceAtLeast(10f)
                            // This distance is measured in the unrotated frame, matching how
                            // RESIZE measures the pointer.
                            resizeStartAnchorDist.element = hypot((lx - anchorX).toDouble(), (ly - anchorY).toDouble()).toFloat().coerceAtLeast(10f)
                        }
                    }
                }
            }
        }
    }
}
