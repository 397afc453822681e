package com.norvaza.app.model

/**
 * A point in page pixels. The fields are vars because shapes move their points in place.
 */
data class Point2D(
    var x: Float = 0f,
    var y: Float = 0f
)
