package com.norvaza.app.ui

/**
 * An element's box in page pixels. kindKey groups elements that align with each other ("text",
 * "photo", "pin:<baseType>", "shape:<type>"). width and height may be floored above the true
 * extent, the edges are not.
 */
data class ElementGeometry(
    val ref: SelectedElementRef,
    val kindKey: String,
    val centerX: Float,
    val centerY: Float,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val width: Float,
    val height: Float
)
