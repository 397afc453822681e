package com.norvaza.app.data

/** Annotation data of a cloud drawing. */
data class CloudAnnotationSnapshot(
    val annotationsData: String?,
    val scaleRatio: Double?,
    val updatedByName: String? = null,
    val updatedAt: String? = null
)
