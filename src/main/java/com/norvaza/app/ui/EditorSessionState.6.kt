package com.norvaza.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.PdfTextItem
import com.norvaza.app.model.Point2D
import com.norvaza.app.model.ShapeAnnotation
import com.norvaza.app.pdf.BlueprintPdfEngine

internal class EditorSessionState(
    private val pdfEngine: BlueprintPdfEngine,
    private val allPagesAnnotations: SnapshotStateMap<Int, PageAnnotations>,
) {
    /**
     * Returns the plain-line endpoint nearest to pt, up to and including maxDist, or null when
     * none is that close.
     */
    fun findNearestLineEndpoint(pt: Offset, maxDist: Float, excludePt: Offset? = null): Offset? {
        var bestPt: Offset? = null
        var bestDist = maxDist
        val shapes = activePageAnnotations.shapes
        // With "<=" on equal distances the point seen last wins, so the lowest shape index wins
        // ties.
        for (i in shapes.indices.reversed()) {
            val sh = shapes[i]
            if (sh.type == "line" && (sh.points == null || sh.points!!.isEmpty())) {
                // Endpoints within 3 units of excludePt are skipped, so the point being moved
                // never snaps onto itself.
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
        // Cross product of the two directions; near zero means the lines are parallel and have no
        // usable intersection.
        val denom = d1x * d2y - d1y * d2x
        if (kotlin.math.abs(denom) > 1e-3f) {
            // t is measured along p1→p2: 0 is p1 and 1 is p2, so values past 1 put the corner
            // beyond p2.
            val t = ((p3.x - p1.x) * d2y - (p3.y - p1.y) * d2x) / denom
            val ix = p1.x + t * d1x; val iy = p1.y + t * d1y
            // Only snap to the intersection if it's close to the given endpoints
            val distToP2 = kotlin.math.hypot((ix - p2.x).toDouble(), (iy - p2.y).toDouble()).toFloat()
            val distToP3 = kotlin.math.hypot((ix - p3.x).toDouble(), (iy - p3.y).toDouble()).toFloat()
            // The corner may lie a bit past the snap radius, e.g. maxSnapDist 20 allows up to 26
            // from each endpoint.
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
    fun findClosableLineLoop(
        newStartPt: Offset,
        newEndPt: Offset,
        cornerTol: Float,
        closeTol: Float,
        excludeShapeIndex: Int = -1,
    ): ClosedLineLoopMatch? {
        // New lines shorter than 10 units never close a loop.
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
            // Lines of 4 units or less are ignored as candidates, since their direction is too
            // unreliable for corners.
            if (kotlin.math.hypot((pB.x - pA.x).toDouble(), (pB.y - pA.y).toDouble()) > 4.0) {
                candidates.add(Triple(i, pA, pB))
            }
        }
        // A loop needs at least two existing lines, because a chain of one never closes.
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
            val openStart = curFirstSeg.start

            if (currentChainReversed.size >= 2) {
                val closeDist = kotlin.math.hypot(
                    (newEndPt.x - openStart.x).toDouble(),
                    (newEndPt.y - openStart.y).toDouble(),
                ).toFloat()

                if (closeDist <= closeTol) {
                    // Preview and test area
                    val forwardChain = currentChainReversed.asReversed()
                    val previewPts = forwardChain.map { it.start } + newStartPt
                    val area2 = polygonDoubleArea(previewPts)
                    // Doubled area must exceed 120 (real area over 60), which rejects chains that
                    // fold back into a thin sliver.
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

            // Caps recursion depth; the search is exhaustive, so without a cap its cost grows
            // exponentially.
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

                // When both ends are in range the end nearer openStart is the join, with ties
                // going to pB.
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

            // Not an else-if: a short line with both ends near newStartPt is tried in both
            // directions.
            if (dEndB <= cornerTol && dEndB <= dEndA) {
                dfs(listOf(DirectedSeg(candIdx, pA, pB)), setOf(candIdx))
            }
            if (dEndA <= cornerTol) {
                dfs(listOf(DirectedSeg(candIdx, pB, pA)), setOf(candIdx))
            }
        }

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
        // Passing firstStart rather than newEndPt keeps the new line's direction through the
        // snapped corner. The result is the corner near newStartPt.
        val lastCorner = computeCornerVertex(
            matched.last().start,
            matched.last().end,
            newStartPt,
            firstStart,
            cornerTol
        )
        // The loop has one vertex per chain segment plus one, and the new line forms the edge from
        // lastCorner back to firstStart.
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
    fun mergeClosedLineLoopIntoPolygon(
        loop: ClosedLineLoopMatch,
        colorHex: String,
        filled: Boolean,
        strokeWidth: Float,
        userId: Int?,
        extraShapeIndexToRemove: Int? = null,
    ): Int {
        // Filtering keeps the remaining shapes in order, but every index after a removed one
        // shifts down.
        val removeSet = (loop.shapeIndices + listOfNotNull(extraShapeIndexToRemove)).toSet()
        val pageShapes = activePageAnnotations.shapes.filterIndexed { idx, _ ->
            idx !in removeSet
        }.toMutableList()
        val polyPoints = loop.vertices.map { Point2D(it.x, it.y) }.toMutableList()
        // Bounds fall back to 0 if the loop has no vertices.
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
                filled = filled,
                strokeWidth = strokeWidth,
                userId = userId,
            )
        )
        activePageAnnotations = activePageAnnotations.copy(shapes = pageShapes)
        allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
        // The polygon is appended, so it is always the last shape.
        return activePageAnnotations.shapes.lastIndex
    }

    fun findPdfTextItemAtCoords(pt: Offset): PdfTextItem? {
        var closest: PdfTextItem? = null
        var minDist = Float.MAX_VALUE
        
        // Reverse order so that on equal distance the topmost rendered item wins
        currentPdfTextItems.asReversed().forEach { it ->
            // Transform pt into the local space of the text item by rotating by -angleRad
            val dx = pt.x - it.x
            val dy = pt.y - it.y
            // Rotates the offset by -angleRad so the item's box becomes axis-aligned in local
            // space.
            val localX = kotlin.math.cos(-it.angleRad).toFloat() * dx - kotlin.math.sin(-it.angleRad).toFloat() * dy
            val localY = kotlin.math.sin(-it.angleRad).toFloat() * dx + kotlin.math.cos(-it.angleRad).toFloat() * dy

            val pad = 28f // Padding area for easy selection

            val left = -pad
            val right = it.width + pad
            // The box reaches upward from the baseline: local y runs from -fontHeight to 0 before
            // padding.
            val top = -it.fontHeight - pad
            val bottom = pad

            if (localX in left..right && localY in top..bottom) {
                val cx = it.width / 2f
                val cy = it.fontHeight / 2f
                // Distance is measured to the box centre at (width/2, -fontHeight/2), so
                // overlapping boxes pick the item whose middle is nearest.
                val currentDist = kotlin.math.hypot((localX - cx).toDouble(), (localY + cy).toDouble()).toFloat()
                if (currentDist < minDist) {
                    minDist = currentDist
                    closest = it
                }
            }
        }
        return closest
    }

    fun openPdfTextReplaceModal(item: PdfTextItem) {
        val bmp = bgBitmap
        // Detect cell properties from the background only when not known yet.
        val props = item.cellProps ?: bmp?.let { pdfEngine.detectCellProperties(it, item) }
        item.cellProps = props

        activeEditPdfTextItem = item
        replaceTextInput = item.str
        // The size is clamped to the editor's 6..64 range.
        replaceFontSize = item.fontSize.coerceIn(6, 64)
        replaceFontWeight = item.fontWeight

        // Text color defaults to blue when unknown.
        replaceTextColorHex = props?.textColor ?: "#0000cc"
        // "transparent" is not a colour value, so the colour field falls back to white and the
        // transparency flag is set separately below.
        replaceBgColorHex = props?.bgColor?.takeIf { it != "transparent" } ?: "#ffffff"
        replaceBgTransparent = if (item.isExistingAnnotationIndex != null) {
            props?.bgColor == "transparent"
        } else {
            true // Default for PDF layout text: transparent background
        }
        replaceHasBorder = props?.hasBorder ?: true
        replaceBorderColorHex = props?.borderColor ?: "#ff3b30"

        replaceOrientation = if (item.layout != "column") item.angleDeg.toString() else "column"
    }

}
