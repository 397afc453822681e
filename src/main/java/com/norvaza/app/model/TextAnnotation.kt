package com.norvaza.app.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so JSON keys that are absent keep these values. A PDF replacement
 * text keeps the replaced item's width (origWidth) and angle (origRotation); layout is "column"
 * for stacked text, anything else is a normal line. A null or "transparent" bgColor means no fill.
 */
data class TextAnnotation(
    var x: Float = 0f,
    var y: Float = 0f,
    var text: String = "",
    var color: String = "#ff3b30",
    var fontSize: Int = 16,
    var fontWeight: String = "normal",
    var rotation: Int = 0,
    var layout: String = "horizontal",
    var hasBorder: Boolean = false,
    var bgColor: String? = null,
    var isPdfReplacement: Boolean = false,
    var origWidth: Float = 0f,
    var origRotation: Int = 0,
    @SerializedName("user_id") var userId: Int? = null
)
