package com.norvaza.app.ui

import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.PhotoAnnotation
import com.norvaza.app.model.ShapeAnnotation
import java.io.File

class EditorSessionState(
    private val baseUrl: String,
    private val allPagesAnnotations: SnapshotStateMap<Int, PageAnnotations>
) {
    // Splits a shape into its outline edges in page coordinates, with the shape's rotation applied.
    private fun extractShapeEdges(sh: ShapeAnnotation): List<Pair<Offset, Offset>> {
        // Only a line without points is a single segment; a line with points matches no branch and
        // yields no edges.
        if (sh.type in listOf("line", "arrow", "ruler") && sh.points.isNullOrEmpty()) {
            return listOf(Offset(sh.x, sh.y) to Offset(sh.x2, sh.y2))
        } else if (sh.type == "polygon" && !sh.points.isNullOrEmpty() && sh.points.size >= 3) {
            val minX = sh.points.minOf { it.x }
            val maxX = sh.points.maxOf { it.x }
            val minY = sh.points.minOf { it.y }
            val maxY = sh.points.maxOf { it.y }
            val cx = (minX + maxX) / 2f
            val cy = (minY + maxY) / 2f
            // Rotation is about the bounding-box centre, not the vertex average.
            val worldPts = sh.points.map { pt -> rotateAround(Offset(pt.x, pt.y), cx, cy, sh.rotation) }
            // Index wrap joins the last vertex back to the first, closing the outline.
            return worldPts.indices.map { i -> worldPts[i] to worldPts[(i + 1) % worldPts.size] }
        } else if (sh.type == "rect") {
            val minX = minOf(sh.x, sh.x2)
            val maxX = maxOf(sh.x, sh.x2)
            val minY = minOf(sh.y, sh.y2)
            val maxY = maxOf(sh.y, sh.y2)
            val cx = (minX + maxX) / 2f
            val cy = (minY + maxY) / 2f
            val corners = listOf(
                Offset(minX, minY), Offset(maxX, minY), Offset(maxX, maxY), Offset(minX, maxY)
            ).map { pt -> rotateAround(pt, cx, cy, sh.rotation) }
            return corners.indices.map { i -> corners[i] to corners[(i + 1) % 4] }
        } else if (sh.type == "triangle") {
            var minX = minOf(sh.x, sh.x2); var maxX = maxOf(sh.x, sh.x2)
            var minY = minOf(sh.y, sh.y2); var maxY = maxOf(sh.y, sh.y2)
            var w = maxX - minX; var h = maxY - minY
            // A flat triangle gets equilateral proportions around its original edge: w = 100 gives
            // h = 86.6, centred on the drawn y. The next line does the same for a thin one (w = h
            // × 1.155).
            if (h < 5f && w >= 5f) { h = w * 0.866f; minY = minOf(sh.y, sh.y2) - h / 2f; maxY = minY + h }
            if (w < 5f && h >= 5f) { w = h * 1.155f; minX = minOf(sh.x, sh.x2) - w / 2f; maxX = minX + w }
            val cx = minX + w / 2f; val cy = minY + h / 2f
            val screenAngle = sh.orientation.toIntOrNull() ?: 0
            // Maps the on-screen orientation into page orientation; adding 360 keeps the value
            // non-negative, so screen 90 with rotationAngle 180 gives 270.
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
        return emptyList()
    }

    fun flipSelectedLine() {
        val sel = selectedElement ?: return
        if (sel.type != "shape") return
        val sh = activePageAnnotations.shapes.getOrNull(sel.index) ?: return
        if (sh.type in listOf("line", "arrow", "ruler") && sh.points.isNullOrEmpty()) {
            // The snapshot is taken before the change so undo restores the unflipped line.
            pushUndoSnapshot()
            // Swapping the endpoints reverses the line's direction.
            activePageAnnotations.shapes[sel.index] = sh.copy(x = sh.x2, y = sh.y2, x2 = sh.x, y2 = sh.y)
            allPagesAnnotations[currentPage] = activePageAnnotations.deepCopy()
            redrawTrigger++
        }
    }

    /**
     * Returns a Uri, File or String; the empty string means nothing resolved.
     */
    fun resolvePhotoModel(photoAnn: PhotoAnnotation?, overrideUri: Uri? = null): Any {
        if (overrideUri != null) return overrideUri
        if (photoAnn == null) return ""
        // A local file wins over the URL only if it still exists.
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
                    // A relative path is joined to baseUrl with a single slash: "/p/a.jpg" becomes
                    // "B/p/a.jpg".
                    if (baseUrl.isNotBlank()) "$baseUrl/${rawUrl.trimStart('/')}" else rawUrl
                }
            }
        }
    }

}
