/*
 * One drawn shape's kind, end points or optional point list, and style, all mutable; user_id maps
 * to userId.
 */
package com.norvaza.app.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a no-argument constructor exists.
 */
data class ShapeAnnotation(
    var type: String = "line",
    var x: Float = 0f,
    var y: Float = 0f,
    var x2: Float = 0f,
    var y2: Float = 0f,
    var points: MutableList<Point2D>? = null,
    var color: String = "#ff3b30",
    var fill: Boolean = false,
    var orientation: String = "0",
    var rotation: Float = 0f,
    var lineWidth: Float = 3f,
    @SerializedName("user_id") var userId: Int? = null
)
