package com.norvaza.app.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.PdfTextItem
import com.norvaza.app.model.ShapeAnnotation
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

class EditorSessionState {
    private val allPagesAnnotations: SnapshotStateMap<Int, PageAnnotations> = mutableStateMapOf()


    // ── Pin tracker name generator ────────────────────────────────────────────
    fun computeSuggestedPinName(baseType: String): String {
        // 1. Identify matching baseType and type prefix from the MOST RECENTLY placed matching pin
        val base = if (baseType == "Standard Pin") "Pin" else baseType
        var activePrefix = "$base "
        var maxNum = 0
        // Lazy prefix plus trailing digits: "Pin 12" gives prefix "Pin " and 12, while "Pin12"
        // gives prefix "Pin".
        val regex = "^(.*?)(\\d+)$".toRegex()
        
        // The most recent matching pin with a trailing number sets the prefix. If there is none,
        // the prefix stays "<base> ".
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
            if (p.type.startsWith(activePrefix, ignoreCase = true)) {
                // Only pins whose remainder is exactly an integer count. With "Pin 2" and "Pin 7"
                // the result is "Pin 8", and with no matches it is "Pin 1".
                val numPart = p.type.removePrefix(activePrefix).toIntOrNull()
                if (numPart != null && numPart > maxNum) {
                    maxNum = numPart
                }
            }
        }
        return activePrefix + (maxNum + 1)
    }

    fun preparePinPlacement(coords: Offset) {
        setEditingPinIndex(null) // Placing new, not editing existing
        // Recompute from the current annotations each time so the next free number is suggested.
        val base = selectedPinBaseType
        setSuggestedPinName(computeSuggestedPinName(base))
        setCustomPinNameInput("") // Custom name starts empty
        setPendingPinCoords(coords)
    }

    fun openEditPinForIndex(idx: Int) {
        val existing = activePageAnnotations.pins.getOrNull(idx) ?: return
        setEditingPinIndex(idx)
        setSelectedPinBaseType(if (existing.baseType == "Pin") "Standard Pin" else existing.baseType)
        setSuggestedPinName(existing.type)
        setCustomPinNameInput(existing.type)
        setDrawColorHex(existing.color)
        setPendingPinCoords(Offset(existing.x, existing.y))
    }

    fun openEditTextForIndex(idx: Int) {
        val existing = activePageAnnotations.texts.getOrNull(idx) ?: return
        // PDF replacement texts open the replace modal instead of the text dialog. Their list
        // index is passed as pdfItemIndex, and fontSize doubles as the height.
        if (existing.isPdfReplacement) {
            // PDF text edit mode
            openPdfTextReplaceModal(PdfTextItem(
                text = existing.text, x = existing.x, y = existing.y,
                width = existing.origWidth, fontSize = existing.fontSize, height = existing.fontSize,
                fontName = existing.fontWeight, txtRot = existing.rotation,
                angleDeg = existing.origRotation, layoutType = existing.layout, pdfItemIndex = idx
            ))
        } else {
            setEditingTextIndex(idx)
            setTextDialogInput(existing.text)
            // A non-column layout is carried in the dialog as its rotation, written as text.
            setTextDialogLayout(if (existing.layout != "column") existing.rotation.toString() else "column")
            setTextDialogHasBorder(existing.hasBorder)
            // Null, blank or "transparent" all mean no fill. hasBg being true implies bgColor is
            // non-null.
            val hasBg = !existing.bgColor.isNullOrBlank() && existing.bgColor != "transparent"
            setTextDialogFillBg(hasBg)
            if (hasBg) {
                setTextDialogFillColorHex(existing.bgColor!!)
            }
            setTextFontSize(existing.fontSize)
            setDrawColorHex(existing.color)
            setPendingTextCoords(Offset(existing.x, existing.y))
        }
    }

    fun openEditPhotoForIndex(idx: Int) {
        val existing = activePageAnnotations.photos.getOrNull(idx) ?: return
        setEditingPhotoIndex(idx)
        setPhotoCaptionInput(existing.caption)
        setPendingPhotoUri(null) // keep existing
        setPendingPhotoCoords(Offset(existing.x, existing.y))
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
        // Hit radius shrinks as zoom grows so it stays about the same size on screen. At zoom 1 it
        // is 30 units, and at zoom 2 it would be 15 but is clamped to 18. Zoom is floored at 0.25,
        // so 0.1 gives 120, which is clamped to 60.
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
            // An endpoint only counts as a joint if endpoints from at least two different shapes
            // lie within 6 units of it. A lone line's own end never qualifies.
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
                // Segments shorter than 4 are left untouched, which also avoids dividing by a
                // near-zero length below.
                if (segLen < 4f) continue
                // The pull is capped at 32% of the segment, so even with both ends pulled back at
                // least 36% of it is left. With a pull of 16 and segLen 30, the pull becomes 9.6.
                val pull = desiredPull.coerceAtMost(segLen * 0.32f)
                val ux = (sh.x2 - sh.x) / segLen
                val uy = (sh.y2 - sh.y) / segLen
                if (ref.isP1) {
                    sh.x += ux * pull; sh.y += uy * pull
                    snapHint = snapHint ?: Offset(sh.x, sh.y)
                } else {
                    sh.x2 -= ux * pull; sh.y2 -= uy * pull
                    snapHint = snapHint ?: Offset(sh.x2, sh.y2)
                }
            }
            setSelectedElement(null)
            setSmartAlignmentGuide(null)
            if (snapHint != null) setLastLineEnd(snapHint)
            // Endpoints were edited in place above. Writing the page back into the snapshot map,
            // together with redrawTrigger, makes the change visible to observers.
            allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
            redrawTrigger++
            return true
        }

        // 2) Corner vertex break: replace the polygon by its edges as lines, opened at the tapped vertex.
        var bestCornerShapeIdx = -1
        var bestCornerVertexIdx = -1
        var bestCornerEdges: List<Pair<Offset, Offset>> = emptyList()
        var bestCornerDist = Float.MAX_VALUE
        // The scan runs from the last shape down, and only a strictly closer hit replaces the best
        // one. On a tie, the highest index wins.
        for (sIdx in activePageAnnotations.shapes.indices.reversed()) {
            val sh = activePageAnnotations.shapes[sIdx]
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
            // A line width of zero or less falls back to 3.
            val strokeW = if (origShape.lineWidth > 0f) origShape.lineWidth else 3f
            val desiredPull = (16f / zoomScale.coerceAtLeast(0.25f)).coerceIn(10f, 28f)
            // The vertex is the start of edge vIdx, so the edge before it ends there too. The
            // index wraps, so vertex 0 pairs with the last edge.
            val prevEdgeIdx = (bestCornerVertexIdx - 1 + bestCornerEdges.size) % bestCornerEdges.size
            val newSegs = mutableListOf<ShapeAnnotation>()
            var snapHint: Offset? = null
            for (eIdx in bestCornerEdges.indices) {
                var (ea, eb) = bestCornerEdges[eIdx]
                val segLen = hypot((eb.x - ea.x).toDouble(), (eb.y - ea.y).toDouble()).toFloat()
                // Edges shorter than 2 are dropped rather than turned into lines.
                if (segLen < 2f) continue
                val ux = (eb.x - ea.x) / segLen; val uy = (eb.y - ea.y) / segLen
                val pull = desiredPull.coerceAtMost(segLen * 0.32f)
                if (eIdx == bestCornerVertexIdx) {
                    ea = Offset(ea.x + ux * pull, ea.y + uy * pull); snapHint = ea
                } else if (eIdx == prevEdgeIdx) {
                    eb = Offset(eb.x - ux * pull, eb.y - uy * pull)
                }
                // Every edge becomes a plain line, whatever the original shape type was.
                newSegs.add(ShapeAnnotation("line", ea.x, ea.y, eb.x, eb.y, null, origShape.color, false, null, 0f, strokeW, origShape.userId))
            }
            // The snapshot is taken after the new segments are built but before the shape list
            // changes, so undo restores the intact shape.
            pushUndoSnapshot()
            activePageAnnotations.shapes.removeAt(bestCornerShapeIdx)
            activePageAnnotations.shapes.addAll(newSegs)
            setSelectedElement(null); setSmartAlignmentGuide(null)
            if (snapHint != null) setLastLineEnd(snapHint)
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
        for (sIdx in activePageAnnotations.shapes.indices.reversed()) {
            val sh = activePageAnnotations.shapes[sIdx]
            val edges = extractShapeEdges(sh)
            if (edges.isEmpty()) continue
            for (eIdx in edges.indices) {
                val (a, b) = edges[eIdx]
                val dx = b.x - a.x; val dy = b.y - a.y
                val lenSq = dx * dx + dy * dy
                if (lenSq < 1f) continue
                // t is the tap projected onto the edge, clamped to the segment. With a=(0,0),
                // b=(10,0) and a tap at (4,3), t=0.4, the projection is (4,0) and the distance is
                // 3.
                val t = (((tapPt.x - a.x) * dx + (tapPt.y - a.y) * dy) / lenSq).coerceIn(0f, 1f)
                val projX = a.x + t * dx; val projY = a.y + t * dy
                val d = hypot((tapPt.x - projX).toDouble(), (tapPt.y - projY).toDouble()).toFloat()
                if (d <= hitTol && d < bestDist) {
                    bestDist = d; bestShapeIdx = sIdx; bestEdgeIdx = eIdx; bestEdges = edges; bestT = t
                }
            }
        }
        // Nothing was hit, so no snapshot is pushed and the page is unchanged.
        if (bestShapeIdx < 0) return false
        val origShape = activePageAnnotations.shapes[bestShapeIdx]
        val (a, b) = bestEdges[bestEdgeIdx]
        val edgeLen = hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble()).toFloat()
        if (edgeLen < 1f) return false
        val desiredGap = (28f / zoomScale.coerceAtLeast(0.25f)).coerceIn(16f, 48f)
        // Edges under 14 are removed whole. Otherwise the gap is capped at 45% of the edge. At
        // zoom 1 on an edge of 100 tapped at t=0.5, the gap is 28, so the first piece ends at 36
        // and the second starts at 64.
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
            newSegments.add(ShapeAnnotation("line", ea.x, ea.y, eb.x, eb.y, null, origShape.color, false, null, 0f, strokeW, origShape.userId))
        }
        var gapSnapPt: Offset? = null
        // Leftover pieces of 4 units or less are discarded instead of becoming tiny lines.
        if (end1Dist > 4f) {
            val g1 = Offset(a.x + ux * end1Dist, a.y + uy * end1Dist)
            // Only the ruler type carries over to the piece starting at a. The arrow type is kept
            // only on the piece ending at b.
            val segType1 = if (origShape.type == "ruler") "ruler" else "line"
            newSegments.add(ShapeAnnotation(segType1, a.x, a.y, g1.x, g1.y, null, origShape.color, false, null, 0f, strokeW, origShape.userId))
            gapSnapPt = g1
        }
        if (edgeLen - start2Dist > 4f) {
            val g2 = Offset(a.x + ux * start2Dist, a.y + uy * start2Dist)
            val segType2 = when (origShape.type) {
                "arrow" -> "arrow"
                "ruler" -> "ruler"
                else -> "line"
            }
            newSegments.add(ShapeAnnotation(segType2, g2.x, g2.y, b.x, b.y, null, origShape.color, false, null, 0f, strokeW, origShape.userId))
            if (gapSnapPt == null) gapSnapPt = g2
        }
        pushUndoSnapshot()
        activePageAnnotations.shapes.removeAt(bestShapeIdx)
        activePageAnnotations.shapes.addAll(newSegments)
        setSelectedElement(null); setSmartAlignmentGuide(null)
        if (gapSnapPt != null) setLastLineEnd(gapSnapPt)
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
        redrawTrigger++
        return true
    }

    /** Rotate a single point around (cx,cy) by deg degrees. */
    private fun rotateAround(pt: Offset, cx: Float, cy: Float, deg: Float): Offset {
        // Returning the point unchanged at 0 degrees avoids float rounding from cos and sin.
        if (deg == 0f) return pt
        val rad = (deg * Math.PI / 180.0).toFloat()
        val dx = pt.x - cx; val dy = pt.y - cy
        // Standard 2D rotation. With y pointing down, positive degrees turn clockwise on screen.
        return Offset(cx + dx * cos(rad) - dy * sin(rad), cy + dx * sin(rad) + dy * cos(rad))
    }

}
