package com.norvaza.app.ui

/**
 * An alignment guide between the element being moved (its snapped box) and targetGeo.
 * isHorizontal: the guide runs along a row (equal centre y), else along a column. isSnapped: the
 * element sits on the line. peerGeometries are the other elements on that line.
 */
data class SmartAlignmentGuide(
    val targetGeo: ElementGeometry,
    val snapCX: Float,
    val snapCY: Float,
    val snapLeft: Float,
    val snapTop: Float,
    val snapRight: Float,
    val snapBottom: Float,
    val isHorizontal: Boolean,
    val isSnapped: Boolean,
    val deviationPx: Float,
    val peerGeometries: List<ElementGeometry> = emptyList()
)
