package com.norvaza.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope

// Suspend pointer handler for the drawing editor, with helper functions for
// finding line endpoint connections, seal targets and drag reference points.
internal class DrawingEditorTapHandler(
    private val state: EditorSessionState,
    private val viewModel: DrawingsViewModel,
    private val scope: CoroutineScope,
    private val lastTapTimeMs: Ref.LongRef,
    private val lastTapScreenPt: Ref.ObjectRef<Offset>,
    private val haptic: HapticFeedback,
) : suspend AwaitPointerEventScope.() -> Unit {
    companion object {
        /**
         * True when (px, py) lies within tol of a connection point on any shape other than
         * shapeIndex. Shape types not handled below never match.
         */
        private fun isLineEndpointConnected(
            state: EditorSessionState,
            shapeIndex: Int,
            px: Float,
            py: Float,
            tol: Float = 8f,
        ): Boolean {
            state.activePageAnnotations.shapes.forEachIndexed { idx, other ->
                if (idx == shapeIndex) return@forEachIndexed
                // Connect to any line / arrow / ruler endpoint or segment, or polygon vertex
                if (other.type in listOf("line", "arrow", "ruler") || (other.type == "polygon" && other.points != null && other.points.isNotEmpty())) {
                    // Polygons connect at their vertices
                    if (other.type == "polygon" && other.points != null && other.points.isNotEmpty()) {
                        for (it in other.points) {
                            if (hypot((it.x - px).toDouble(), (it.y - py).toDouble()) <= tol) return true
                        }
                    } else if (other.type in listOf("line", "arrow", "ruler") && (other.points == null || other.points.isEmpty())) {
                        if (hypot((other.x - px).toDouble(), (other.y - py).toDouble()) <= tol ||
                            hypot((other.x2 - px).toDouble(), (other.y2 - py).toDouble()) <= tol ||
                            distToSegment(px, py, other.x, other.y, other.x2, other.y2) <= tol
                        ) return true
                    }
                } else if (other.type == "rect") {
                    val minX = min(other.x, other.x2); val maxX = max(other.x, other.x2)
                    val minY = min(other.y, other.y2); val maxY = max(other.y, other.y2)
                    val corners = listOf(Offset(minX, minY), Offset(maxX, minY), Offset(maxX, maxY), Offset(minX, maxY))
                    for (corner in corners) {
                        if (hypot((corner.x - px).toDouble(), (corner.y - py).toDouble()) <= tol) return true
                    }
                }
            }
            return false
        }

        private fun findBestSealEndpoint(state: EditorSessionState, excludeIdx: Int, pt: Offset, maxTol: Float): Offset? {
            var bestPt: Offset? = null
            // Starting bestDist at maxTol means only candidates within maxTol count, and null
            // comes back when none do. Because the test is <=, a later candidate at the same
            // distance replaces an earlier one.
            var bestDist = maxTol
            state.activePageAnnotations.shapes.forEachIndexed { idx, other ->
                if (idx == excludeIdx) return@forEachIndexed
                // Candidates: line / arrow / ruler endpoints, rect corners and polygon vertices
                if (other.type in listOf("line", "arrow", "ruler") && (other.points == null || other.points.isEmpty())) {
                    listOf(Offset(other.x, other.y), Offset(other.x2, other.y2)).forEach { cand ->
                        val d = (hypot((cand.x - pt.x).toDouble(), (cand.y - pt.y).toDouble())).toFloat()
                        if (d <= bestDist) { bestDist = d; bestPt = cand }
                    }
                } else if (other.type == "polygon" && other.points != null && other.points.isNotEmpty()) {
                    other.points.forEach { p ->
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
         * Captures the starting reference values for dragging tgt into the Ref holders. They are
         * computed once at press time from startCanvasPt and the element's current state.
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
            // Refs are written only when the lookup succeeds. On a missing geometry, bounds or
            // element, and for refs unrelated to the target's type, they keep whatever they held
            // before.
            val geo = state.getElementGeometry(tgt)
            geo?.let { dragStartElementCenter.element = Offset(it.centerX, it.centerY) }

            val b = state.getElementBounds(tgt)
            if (b != null) {
                val cx = b.centerX().toFloat()
                val cy = b.centerY().toFloat()
                resizeInitCenter.element = Offset(cx, cy)
                // Floored at 10 so a press on or next to the center never gives a zero reference
                // distance. The same floor applies to the other anchor distances and diagonals
                // below.
                initialDistFromCenter.element = hypot((startCanvasPt.x - cx).toDouble(), (startCanvasPt.y - cy).toDouble()).toFloat().coerceAtLeast(10f)
            }

            when (tgt.type) {
                "pin" -> {
                    val pin = state.activePageAnnotations.pins.getOrNull(tgt.index)
                    if (pin != null) {
                        // A scale at or below 0.1 is treated as 1.
                        initialElementScale.element = if (pin.scale > 0.1f) pin.scale else 1f
                        dragAccumRotationDeg.element = pin.rotation
                    }
                }
                "text" -> {
                    val text = state.activePageAnnotations.texts.getOrNull(tgt.index)
                    if (text != null) {
                        initialTextFontSize.element = text.fontSize
                        dragAccumRotationDeg.element = text.rotation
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
                        if (sh.type == "circle") {
                            resizeInitVec.element = Offset(sh.x2 - sh.x, sh.y2 - sh.y)
                            resizeStartAnchorDist.element = hypot((startCanvasPt.x - sh.x).toDouble(), (startCanvasPt.y - sh.y).toDouble()).toFloat().coerceAtLeast(10f)
                        } else if (sh.type in listOf("line", "arrow", "ruler")) {
                            dragStartLineP1.element = Offset(sh.x, sh.y)
                            dragStartLineP2.element = Offset(sh.x2, sh.y2)
                            // Check whether each endpoint touches another shape
                            val p1Connected = isLineEndpointConnected(state, tgt.index, sh.x, sh.y)
                            val p2Connected = isLineEndpointConnected(state, tgt.index, sh.x2, sh.y2)
                            val d1 = hypot((startCanvasPt.x - sh.x).toDouble(), (startCanvasPt.y - sh.y).toDouble())
                            val d2 = hypot((startCanvasPt.x - sh.x2).toDouble(), (startCanvasPt.y - sh.y2).toDouble())
                            // Anchor mode: 1 = p1 connected, 2 = p2 connected, 3 = both, 0 = none
                            lineRotateAnchorMode.element = if (p1Connected && !p2Connected) 1
                            else if (p2Connected && !p1Connected) 2
                            else if (p1Connected && p2Connected) 3
                            else 0

                            // The moving end is the end away from the single connected end. With
                            // both or neither connected, it is the end nearer the press, and a tie
                            // picks x2/y2.
                            resizeMovingEndIsX2.element = when (lineRotateAnchorMode.element) {
                                1 -> true
                                2 -> false
                                else -> d2 <= d1
                            }
                            if (resizeMovingEndIsX2.element) {
                                resizeAnchorPt.element = Offset(sh.x, sh.y)
                                resizeInitVec.element = Offset(sh.x2 - sh.x, sh.y2 - sh.y)
                            } else {
                                resizeAnchorPt.element = Offset(sh.x2, sh.y2)
                                resizeInitVec.element = Offset(sh.x - sh.x2, sh.y - sh.y2)
                            }
                            // Rotation pivots on the single connected end. With both or neither
                            // connected, it pivots on the midpoint.
                            lineRotatePivot.element = when (lineRotateAnchorMode.element) {
                                1 -> Offset(sh.x, sh.y)
                                2 -> Offset(sh.x2, sh.y2)
                                else -> Offset((sh.x + sh.x2) / 2f, (sh.y + sh.y2) / 2f)
                            }
                            val movingEndPt = if (resizeMovingEndIsX2.element) Offset(sh.x2, sh.y2) else Offset(sh.x, sh.y)
                            // Floored at 1 so a zero-length line still has a nonzero length.
                            lineRotateLength.element = hypot((sh.x2 - sh.x).toDouble(), (sh.y2 - sh.y).toDouble()).toFloat().coerceAtLeast(1f)
                            // With no connected end, the rotation stays as the shape's stored
                            // rotation set above. Otherwise it becomes the pivot-to-moving-end
                            // angle, normalized into 0..360. For example, -90 becomes 270, since
                            // Kotlin's % keeps the sign of the left operand.
                            if (lineRotateAnchorMode.element != 0) {
                                val angleDeg = Math.toDegrees(atan2((movingEndPt.y - lineRotatePivot.element.y).toDouble(), (movingEndPt.x - lineRotatePivot.element.x).toDouble())).toFloat()
                                dragAccumRotationDeg.element = ((angleDeg % 360f) + 360f) % 360f
                            }
                            // True only when the remembered last line end lies within 10 units of
                            // the end being moved. It is false when there is none.
                            lastLineEndWasMovingEnd.element = state.lastLineEnd?.let {
                                hypot((it.x - movingEndPt.x).toDouble(), (it.y - movingEndPt.y).toDouble()) <= 10.0
                            } ?: false

                            resizeInitDiag.element = hypot(resizeInitVec.element.x.toDouble(), resizeInitVec.element.y.toDouble()).toFloat().coerceAtLeast(10f)
                            resizeStartAnchorDist.element = hypot((startCanvasPt.x - resizeAnchorPt.element.x).toDouble(), (startCanvasPt.y - resizeAnchorPt.element.y).toDouble()).toFloat().coerceAtLeast(10f)
                        } else if (sh.type in listOf("rect", "triangle")) {
                            var minX = min(sh.x, sh.x2)
                            var maxX = max(sh.x, sh.x2)
                            var minY = min(sh.y, sh.y2)
                            var maxY = max(sh.y, sh.y2)
                            var w = maxX - minX
                            var h = maxY - minY
                            if (sh.type == "triangle") {
                                // A triangle whose box is nearly flat in one direction gets the
                                // other side grown from the first, centered on the flat
                                // coordinate. For example, w = 100 with y = 50 gives h = 86.6,
                                // minY = 6.7 and maxY = 93.3. This applies only when the other
                                // side is at least 5.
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
                            // Overwrites the bounds-based center set above with the center of the
                            // possibly grown box.
                            resizeInitCenter.element = Offset(cx, cy)
                            // Rotates the press point by the negative of the shape's rotation
                            // about its center, so it can be compared with the unrotated min/max
                            // box to pick the grabbed corner.
                            val rad = (-sh.rotation * Math.PI / 180.0).toFloat().toDouble()
                            val dx0 = startCanvasPt.x - cx
                            val dy0 = startCanvasPt.y - cy
                            val lx = cx + Math.cos(rad).toFloat() * dx0 - Math.sin(rad).toFloat() * dy0
                            val ly = cy + Math.sin(rad).toFloat() * dx0 + Math.cos(rad).toFloat() * dy0
                            // Strict < sends ties to the right and bottom edges, so a press
                            // exactly on the center moves the max corner.
                            val dragLeft = abs(lx - minX) < abs(lx - maxX)
                            val dragTop = abs(ly - minY) < abs(ly - maxY)
                            val anchorX = if (dragLeft) maxX else minX
                            val anchorY = if (dragTop) maxY else minY
                            val movingX = if (dragLeft) minX else maxX
                            val movingY = if (dragTop) minY else maxY
                            resizeAnchorPt.element = Offset(anchorX, anchorY)
                            resizeInitVec.element = Offset(movingX - anchorX, movingY - anchorY)
                            resizeInitDiag.element = hypot(resizeInitVec.element.x.toDouble(), resizeInitVec.element.y.toDouble()).toFloat().coerceAtLeast(10f)
                            resizeStartAnchorDist.element = hypot((lx - anchorX).toDouble(), (ly - anchorY).toDouble()).toFloat().coerceAtLeast(10f)
                        }
                    }
                }
            }
        }
    }
}
