package com.norvaza.app.ui

import com.norvaza.app.model.PinAnnotation
import com.norvaza.app.model.ShapeAnnotation
import kotlin.math.abs
import kotlin.math.hypot

// Holds the lookups that find geometry for elements of the same kind as a selected element,
// the nearest axis-aligned candidate for snapping, and the search for the previous element
// of the same kind. The members below are declared elsewhere in the class and used here:
//   fun getActivePageAnnotations(): PageAnnotations
//   fun getShapeGeometry(sh: ShapeAnnotation, index: Int): ElementGeometry?
//   fun getElementGeometry(sel: SelectedElementRef): ElementGeometry?
class EditorSessionState {
    fun getAllSameTypeGeometries(
        excludeRef: SelectedElementRef?,
        kindKeyOverride: String? = null
    ): List<ElementGeometry> {
        // The override wins over the kind of excludeRef. With neither an override nor a geometry
        // for excludeRef, the result is empty. excludeRef is still skipped when the override is
        // set.
        val targetKind = kindKeyOverride ?: excludeRef?.let { getElementGeometry(it)?.kindKey } ?: return emptyList()
        
        return if (targetKind.startsWith("shape:")) {
            val shapeType = targetKind.removePrefix("shape:")
            getActivePageAnnotations().shapes.mapIndexedNotNull { i, sh ->
               if (excludeRef?.type == "shape" && excludeRef.index == i) return@mapIndexedNotNull null
               if (sh.type == shapeType) getShapeGeometry(sh, i) else null
            }
        } else if (targetKind.startsWith("pin:")) {
            val pinBase = targetKind.removePrefix("pin:")
            getActivePageAnnotations().pins.mapIndexedNotNull { i, p ->
                if (excludeRef?.type == "pin" && excludeRef.index == i) return@mapIndexedNotNull null
                if (p.baseType == pinBase) getElementGeometry(SelectedElementRef("pin", i)) else null
            }.ifEmpty {
                getActivePageAnnotations().pins.indices.mapNotNull { i ->
                    if (excludeRef?.type == "pin" && excludeRef.index == i) return@mapNotNull null
                    getElementGeometry(SelectedElementRef("pin", i))
                }
            }
        } else if (targetKind == "text") {
            getActivePageAnnotations().texts.indices.mapNotNull { i ->
               if (excludeRef?.type == "text" && excludeRef.index == i) return@mapNotNull null
               getElementGeometry(SelectedElementRef("text", i))
            }
        } else if (targetKind == "photo") {
            getActivePageAnnotations().photos.indices.mapNotNull { i ->
               if (excludeRef?.type == "photo" && excludeRef.index == i) return@mapNotNull null
               getElementGeometry(SelectedElementRef("photo", i))
            }
        } else {
            emptyList()
        }
    }

    fun findBestAxisAlignment(
        targetCx: Float,
        targetCy: Float,
        candidates: List<ElementGeometry>,
        isHorizontal: Boolean,
        maxTol: Float
    ): Pair<ElementGeometry, List<ElementGeometry>>? {
        // A non-finite target would make every distance NaN or infinite, so it gets no result.
        if (targetCx.isInfinite() || targetCx.isNaN() || targetCy.isInfinite() || targetCy.isNaN()) return null
        if (candidates.isEmpty()) return null

        // Filter candidates within tolerance
        val withinTol = candidates.filter { c ->
            if (c.centerX.isInfinite() || c.centerX.isNaN() || c.centerY.isInfinite() || c.centerY.isNaN()) return@filter false
            // A horizontal line compares centerY and a vertical line compares centerX. maxTol
            // applies to that axis only, not to the Euclidean distance.
            val diff = if (isHorizontal) abs(c.centerY - targetCy) else abs(c.centerX - targetCx)
            diff <= maxTol
        }

        if (withinTol.isEmpty()) return null

        // Prioritize by how many peers have the same alignment line
        fun peers(a: ElementGeometry): Int {
            // The count includes a itself, so the bonus needs at least one other element on the
            // same line. NaN centers never count.
            return candidates.count { b ->
                if (isHorizontal) abs(b.centerY - a.centerY) <= 3.5f else abs(b.centerX - a.centerX) <= 3.5f
            }
        }

        // Score candidates: prefer multi-peer alignment and smaller distance
        fun score(a: ElementGeometry): Double {
            val diff = if (isHorizontal) abs(a.centerY - targetCy) else abs(a.centerX - targetCx)
            val distancePx = hypot((a.centerX - targetCx).toDouble(), (a.centerY - targetCy).toDouble())
            val p = peers(a)
            // For example, p = 3 gives 5.75 and p = 20 is capped at 7.5.
            val multi = if (p >= 2) 5.0 + minOf(p, 10) * 0.25 else 0.0
            // The peer bonus outweighs the axis offset. An element 5 px off with 3 peers scores
            // -750, which beats a lone element at 0 px scoring 0. Euclidean distance only breaks
            // near-ties.
            return (diff.toDouble() - multi) * 1_000.0 + distancePx * 1e-3
        }

        val bestCandidate = withinTol.minByOrNull { score(it) } ?: return null

        // Collect line peers
        val linePeers = candidates.filter { c ->
            if (isHorizontal) abs(c.centerY - bestCandidate.centerY) <= 3.5f
            else abs(c.centerX - bestCandidate.centerX) <= 3.5f
        }

        // This can be a different element from bestCandidate. It may sit up to 3.5 px off
        // bestCandidate's line and outside maxTol.
        val nearestInLine = linePeers.minByOrNull { p ->
            hypot((p.centerX - targetCx).toDouble(), (p.centerY - targetCy).toDouble())
        } ?: bestCandidate

        return Pair(nearestInLine, linePeers)
    }

    fun findPreviousSameTypeGeometry(
        currentRef: SelectedElementRef?,
        kindKeyOverride: String? = null
    ): ElementGeometry? {
        val targetKind = kindKeyOverride ?: currentRef?.let { getElementGeometry(it)?.kindKey } ?: return null
        val currentGeom = currentRef?.let { getElementGeometry(it) }
        
        // Walk backwards on the active page, starting just before currentRef; the first matching
        // index ends the search even if it has no geometry
        val memberPrev = 
            if (targetKind.startsWith("shape:")) {
                val shapeType = targetKind.removePrefix("shape:")
                // If currentRef is null or of another kind, the walk starts at the last index. For
                // index 0, startIdx is -1 and the loop does not run.
                val startIdx = if (currentRef?.type == "shape") currentRef.index - 1 else getActivePageAnnotations().shapes.lastIndex
                var found: ElementGeometry? = null
                // The first index whose type matches ends the walk, even if getShapeGeometry
                // returns null for it.
                for (i in startIdx downTo 0) {
                    val sh = getActivePageAnnotations().shapes.getOrNull(i)
                    if (sh != null && sh.type == shapeType) {
                        found = getShapeGeometry(sh, i)
                        break
                    }
                }
                found
            } else if (targetKind.startsWith("pin:")) {
                val pinBase = targetKind.removePrefix("pin:")
                val startIdx = if (currentRef?.type == "pin") currentRef.index - 1 else getActivePageAnnotations().pins.lastIndex
                var found: ElementGeometry? = null
                for (i in startIdx downTo 0) {
                    val p = getActivePageAnnotations().pins.getOrNull(i)
                    if (p != null && p.baseType == pinBase) {
                        found = getElementGeometry(SelectedElementRef("pin", i))
                        break
                    }
                }
                if (found == null) {
                    // Fall back to the nearest earlier pin of any base type
                    for (i in startIdx downTo 0) {
                        // This takes the first in-range index at or below startIdx, with no check
                        // on the base type.
                        if (i >= 0 && i < getActivePageAnnotations().pins.size) {
                            found = getElementGeometry(SelectedElementRef("pin", i))
                            break
                        }
                    }
                }
                found
            } else if (targetKind == "text") {
                val startIdx = if (currentRef?.type == "text") currentRef.index - 1 else getActivePageAnnotations().texts.lastIndex
                // Text and photo only look at the single index before currentRef. They do not
                // search further back.
                if (startIdx >= 0 && startIdx < getActivePageAnnotations().texts.size) getElementGeometry(SelectedElementRef("text", startIdx)) else null
            } else if (targetKind == "photo") {
                val startIdx = if (currentRef?.type == "photo") currentRef.index - 1 else getActivePageAnnotations().photos.lastIndex
                if (startIdx >= 0 && startIdx < getActivePageAnnotations().photos.size) getElementGeometry(SelectedElementRef("photo", startIdx)) else null
            } else null

        // A null here falls through to the nearest-element search, which excludes currentRef.
        if (memberPrev != null) return memberPrev

        // Fall back to the spatially nearest element of the same kind on the active page
        val others = getAllSameTypeGeometries(currentRef, targetKind)
        if (others.isEmpty()) return null
        
        if (currentGeom != null) {
             return others.minByOrNull {
                 hypot((it.centerX - currentGeom.centerX).toDouble(), (it.centerY - currentGeom.centerY).toDouble())
             }
        } else {
            // Without a current geometry, the element last in list order is returned.
            return others.lastOrNull()
        }
    }

}
