package com.norvaza.app.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so JSON keys that are absent keep these values. localPath is the
 * copy on this phone, url the uploaded copy (absolute, or relative to the cloud base URL).
 */
data class PhotoAnnotation(
    var x: Float = 0f,
    var y: Float = 0f,
    var caption: String = "",
    val localPath: String? = null,
    var url: String = "",
    var rotation: Float = 0f,
    var scale: Float = 1f,
    @SerializedName("user_id") var userId: Int? = null
)
