/*
 * Each transform event multiplies the shared scale by the pinch zoom, clamped to 1–6, while
 * rotation and centroid are ignored.
 */
package com.norvaza.app.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 全屏照片查看器的双指缩放与平移：缩放限制在 1–6 倍，接近 1 倍时复位缩放与偏移。
 */
internal suspend fun PointerInputScope.detectPhotoTransformGestures(
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
) {
    detectTransformGestures { _, pan, zoom, _ ->
        val s = (scale.floatValue * zoom).coerceIn(1f, 6f)
        // For example, scale 1.2 with zoom 0.84 gives about 1.008; that snaps to 1 and clears both
        // offsets, so pans are kept only while zoomed in.
        if (s <= 1.02f) {
            scale.floatValue = 1f
            offsetX.floatValue = 0f
            offsetY.floatValue = 0f
        } else {
            scale.floatValue = s
            offsetX.floatValue += pan.x
            offsetY.floatValue += pan.y
        }
    }
}
