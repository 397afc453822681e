package com.norvaza.app.ui

import android.graphics.RectF
import androidx.compose.ui.geometry.Offset
import com.norvaza.app.model.ShapeAnnotation
import com.norvaza.app.pdf.BlueprintPdfEngine
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

internal class EditorSessionState {

    // Maps a screen point back into bitmap space: undo pan/zoom, then rotation, then mirroring
    fun screenToCanvasCoords(screenPt: Offset): Offset {
        val centerX = viewportSize.width / 2f + panOffsetX
        val centerY = viewportSize.height / 2f + panOffsetY
        val dx = (screenPt.x - centerX) / zoomScale
        val dy = (screenPt.y - centerY) / zoomScale
        // Negating the angle undoes the view rotation, e.g. a 90° view rotation is reversed with
        // -90°.
        val rad = (-rotationAngle * Math.PI / 180.0).toFloat()
        val rx = cos(rad) * dx - sin(rad) * dy
        val ry = sin(rad) * dx + cos(rad) * dy
        // Only x is flipped, and only after rotation is undone, matching the order given above.
        val mx = if (mirrorHorizontal) -rx else rx
        val my = ry
        // Without a bitmap, a 900x600 canvas is assumed, so the mapped point is centred on (450,
        // 300).
        val bmpW = bgBitmap?.width?.toFloat() ?: 900f
        val bmpH = bgBitmap?.height?.toFloat() ?: 600f
        return Offset(bmpW / 2f + mx, bmpH / 2f + my)
    }

    /**
     * An unknown type or an out-of-range index yields null.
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
                // The radius is the distance from the centre (x, y) to (x2, y2), floored at 12 and
                // padded by 8. For example, (3, 4) from the centre gives 5, raised to 12, so the
                // box spans ±20.
                val r = hypot(sh.x2 - sh.x, sh.y2 - sh.y).coerceAtLeast(12f)
                RectF(sh.x - r - 8f, sh.y - r - 8f, sh.x + r + 8f, sh.y + r + 8f)
            } else {
                // Freeform shapes (and lines carrying points) are bounded by their points
                val usePts = sh.type in listOf("pen", "polygon") ||
                    (sh.type == "line" && !sh.points.isNullOrEmpty())
                // With null or empty points, all four edges fall back to (x, y), leaving only the
                // 10 padding.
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
        // Kotlin's % keeps the dividend's sign, so -30 becomes -30 + 360 = 330, and the second %
        // folds 360 and above back into range.
        val norm = (rawDeg % 360f + 360f) % 360f
        if (!angleSnapEnabled) return norm
        // 360 is listed so that 358 snaps as well; it is reported as 0.
        val cardinals = floatArrayOf(0f, 45f, 90f, 135f, 180f, 225f, 270f, 315f, 360f)
        for (c in cardinals) {
            if (abs(norm - c) <= 3f) {
                return if (c == 360f) 0f else c
            }
        }
        return norm
    }

    fun getShapeGeometry(sh: ShapeAnnotation, index: Int): ElementGeometry {
        val kindKey = "shape:${sh.type}"
        if (sh.type == "circle") {
            // This radius floor is 10, unlike the 12 used for bounds.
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
            // The edges keep the true extent, while the width and height are each floored at 16.
            return ElementGeometry(
                SelectedElementRef("shape", index), kindKey, (left + right) / 2f,
                (top + bottom) / 2f, left, top, right, bottom,
                (right - left).coerceAtLeast(16f), (bottom - top).coerceAtLeast(16f)
            )
        }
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

    fun getElementGeometry(sel: SelectedElementRef): ElementGeometry? = when (sel.type) {
        "pin" -> activePageAnnotations.pins.getOrNull(sel.index)?.let { pin ->
            val r = BlueprintPdfEngine.computePinWorldBounds(pin)
            // The pin centre is its anchor point, not the bounds centre, unlike text.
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
}
