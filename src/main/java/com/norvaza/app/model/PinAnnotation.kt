package com.norvaza.app.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so JSON keys that are absent keep these values. baseType is the
 * catalogue type ("Pin" for the standard pin) and type the display name, e.g. "Pin 3".
 */
data class PinAnnotation(
    var x: Float = 0f,
    var y: Float = 0f,
    var baseType: String = "Pin",
    var type: String = "Pin",
    var color: String = "#ff3b30",
    var rotation: Float = 0f,
    var scale: Float = 1f,
    @SerializedName("user_id") var userId: Int? = null
)
