package com.norvaza.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.Point2D
import com.norvaza.app.model.SelectionManipMode
import com.norvaza.app.pdf.BlueprintPdfEngine
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

internal class EditorSessionState {
    private val allPagesAnnotations: SnapshotStateMap<Int, PageAnnotations> = SnapshotStateMap()

    /**
     * This moves the element in place. An out-of-range index or an unknown type does nothing.
     */
    fun shiftElementBy(sel: SelectedElementRef, dx: Float, dy: Float) {
        when (sel.type) {
            "pin" -> activePageAnnotations.pins.getOrNull(sel.index)?.let { it.x += dx; it.y += dy }
            "text" -> activePageAnnotations.texts.getOrNull(sel.index)?.let { it.x += dx; it.y += dy }
            "photo" -> activePageAnnotations.photos.getOrNull(sel.index)?.let { it.x += dx; it.y += dy }
            "shape" -> activePageAnnotations.shapes.getOrNull(sel.index)?.let { sh ->
                sh.points?.forEach { pt -> pt.x += dx; pt.y += dy }
                sh.x += dx; sh.y += dy; sh.x2 += dx; sh.y2 += dy
            }
        }
    }

    /**
     * Duplicates the selected element and selects the copy. The step repeats the offset from the
     * previous element of the same kind, so repeated clones keep a row, column or diagonal going.
     * With no such element, the copy goes right by the width (at least 32) plus a 24 gap. For
     * example, a width of 40 gives stepX 64.
     */
    fun cloneSelectedElement() {
        val sel = selectedElement ?: return
        val curGeo = getElementGeometry(sel) ?: return
        val prevGeo = findPreviousSameTypeGeometry(sel, curGeo.kindKey)

        // The snapshot is taken before the snapping shift below, so one undo reverts both the snap
        // and the copy.
        pushUndoSnapshot()

        // Deterministic gridding & perfect-alignment math based on real row/column offsets
        var stepX = curGeo.width.coerceAtLeast(32f) + 24f
        var stepY = 0f
        if (prevGeo != null) {
            val rawDx = curGeo.centerX - prevGeo.centerX
            val rawDy = curGeo.centerY - prevGeo.centerY
            val dist = Math.hypot(rawDx.toDouble(), rawDy.toDouble()).toFloat()

            // Centres under 6 apart count as stacked, and the default step is kept.
            if (dist >= 6f) {
                // This branch treats the pair as a row when the vertical drift is at most 18 and
                // the horizontal gap exceeds 12. For example, a previous centre of (100,50) and a
                // current one of (160,53) give rawDy 3. The original moves up 3 and the copy steps
                // 60 right.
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
                    // A diagonal offset is repeated unchanged on both axes.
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
                    // The copy is appended, so it is the last index and wins the reversed hit test
                    // below.
                    selectedElement = SelectedElementRef("pin", activePageAnnotations.pins.lastIndex)
                }
            }
            "text" -> {
                // The copy is always a free annotation. Hit testing rotates it about its bounds
                // centre rather than its x/y.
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
                // The points are rebuilt as new Point2D objects. A shallow data-class copy would
                // share them, and the in-place shifts in shiftElementBy would then move both
                // shapes.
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
            // With no previous element, stepY is 0, so the guide is horizontal.
            val isHoriz = stepY.let { abs(it) <= abs(stepX) }
            val candidates = getAllSameTypeGeometries(ref, newGeo.kindKey)

            val bestMatch = findBestAxisAlignment(newGeo.centerX, newGeo.centerY, candidates, isHoriz, 4f)
            // When nothing aligns within 4, the guide falls back to the cloned-from element.
            val refGeo = bestMatch?.first ?: updatedCurGeo
            val peerGuides = bestMatch?.second ?: listOf(updatedCurGeo)
            val mathDeviation = Math.hypot(
                (newGeo.centerX - refGeo.centerX).toDouble(),
                (newGeo.centerY - refGeo.centerY).toDouble()
            ).toFloat()

            setSmartAlignmentGuide(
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
            )
        }

        setSelectionManipMode(SelectionManipMode.MOVE)
        // A deep copy is stored so that later edits to the active page don't alias the saved page.
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
        redrawTrigger++
    }

    fun findElementAtCoords(pt: Offset): SelectedElementRef? {
        // The tolerance is in page units and grows as the zoom shrinks. For example, a zoom of 2
        // gives 12, clamped to 18, and a zoom of 0.5 gives 48, clamped to 44.
        val hitTol = (24f / zoomScale.coerceAtLeast(0.25f)).coerceIn(18f, 44f)
        
        // Priority hit testing: Photos -> Pins -> Texts -> Shapes

        // 1. Photos
        for (i in activePageAnnotations.photos.indices.reversed()) {
            val ph = activePageAnnotations.photos[i]
            val r = BlueprintPdfEngine.computePhotoWorldBounds(ph)
            // The view rotation is subtracted, then the point is turned by minus that angle about
            // the anchor into the element's unrotated frame.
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
            // PDF replacement texts pivot on their x/y, while other texts pivot on their bounds
            // centre.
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
            // A line with three or more points is tested as a closed polygon.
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
                    val rad = (-sh.rotation * Math.PI / 180.0).toFloat()
                    val localX = cx + cos(rad) * (pt.x - cx) - sin(rad) * (pt.y - cy)
                    val localY = cy + sin(rad) * (pt.x - cx) + cos(rad) * (pt.y - cy)
                    val localPt = Offset(localX, localY)

                    var onEdge = false
                    for (j in pts.indices) {
                        // The modulo adds the closing edge from the last point back to the first.
                        val j2 = (j + 1) % pts.size
                        val dist = distToSegment(localX, localY, pts[j].x, pts[j].y, pts[j2].x, pts[j2].y)
                        if (dist <= hitTol) { onEdge = true; break }
                    }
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
                    // A pen stroke is an open polyline. With fewer than 2 points, no segment is
                    // tested.
                    for (j in 0 until pts.size - 1) {
                        val dist = distToSegment(pt.x, pt.y, pts[j].x, pts[j].y, pts[j + 1].x, pts[j + 1].y)
                        if (dist <= hitTol) return SelectedElementRef("shape", i)
                    }
                }
            } else if (sh.type == "circle") {
                // x/y is the centre and x2/y2 lies on the rim, so the hit area is the filled disc
                // plus the tolerance.
                val rx = Math.hypot((sh.x2 - sh.x).toDouble(), (sh.y2 - sh.y).toDouble()).toFloat()
                val dCenter = Math.hypot((pt.x - sh.x).toDouble(), (pt.y - sh.y).toDouble()).toFloat()
                if (dCenter <= rx + hitTol) return SelectedElementRef("shape", i)
            } else {
                // The corners are normalised first, so a box drawn in any direction tests the
                // same.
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
        // Fewer than 3 points enclose no area.
        if (pts.size < 3) return false
        var inside = false
        var j = pts.size - 1
        for (i in pts.indices) {
            val xi = pts[i].x; val yi = pts[i].y
            val xj = pts[j].x; val yj = pts[j].y
            val denom = if (abs(yj - yi) > 1e-5f) yj - yi else 1e-5f
            if (((yi > pt.y) != (yj > pt.y)) && (pt.x < (xj - xi) * (pt.y - yi) / denom + xi)) {
                inside = !inside
            }
            j = i
        }
        return inside
    }

}
