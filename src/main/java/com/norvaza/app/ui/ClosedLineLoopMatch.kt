/*
 * Immutable value holding one loop match's shape indices, vertex offsets and start and end snap
 * points.
 */
package com.norvaza.app.ui

import androidx.compose.ui.geometry.Offset

internal data class ClosedLineLoopMatch(
    val shapeIndices: List<Int>,
    val vertices: List<Offset>,
    val snapStartPt: Offset,
    val snapEndPt: Offset
)
