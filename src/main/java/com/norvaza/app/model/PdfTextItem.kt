package com.norvaza.app.model

/**
 * One run of PDF text, in page pixels. (x, y) is the start of the baseline; the box reaches from
 * there width along the text direction and fontHeight up from the baseline, turned by angleRad
 * (angleDeg in whole degrees). existingAnnotationIndex is set when the item stands for a text
 * annotation already on the page (its index in texts). cellProps is filled in when first needed.
 */
data class PdfTextItem(
    val str: String = "",
    val x: Float = 0f,
    val y: Float = 0f,
    val width: Float = 0f,
    val fontSize: Int = 12,
    val fontHeight: Float = 12f,
    val fontWeight: String = "normal",
    val angleRad: Double = 0.0,
    val angleDeg: Int = 0,
    val layout: String = "horizontal",
    val existingAnnotationIndex: Int? = null,
    var cellProps: CellProperties? = null
)
