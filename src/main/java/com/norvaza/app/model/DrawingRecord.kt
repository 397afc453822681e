/*
 * Holds one drawing's metadata, with Gson mapping the snake_case JSON keys onto the fields, plus
 * device-side fields for the local file, sync state and annotation baseline. Its computed
 * properties derive file type, edit rights, cloud backing and local presence from these stored
 * values. Each new record with no localId given gets one built from the current time in
 * milliseconds.
 */
package com.norvaza.app.model

import com.google.gson.annotations.SerializedName

// ── DrawingRecord  ────────────────────────────────────────────────────────────
data class DrawingRecord(
    val id: Int = 0,
    @SerializedName("local_id") val localId: String = "bp_${System.currentTimeMillis()}",
    @SerializedName("project_id") val projectId: Int = -1,
    @SerializedName("project_name") val projectName: String? = "My Blueprints",
    val name: String = "",
    @SerializedName("original_path") val originalPath: String = "",
    @SerializedName("annotated_path") val annotatedPath: String? = null,
    @SerializedName("scale_ratio") val scaleRatio: Double? = null,
    @SerializedName("annotations_data") val annotationsData: String? = null,
    @SerializedName("updated_by") val updatedBy: Int? = 1,
    @SerializedName("updated_by_name") val updatedByName: String? = "Me",
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("my_role") val myRole: String = "owner",
    val localFilePath: String? = null,    // local device cache of original file
    val syncState: StorageSyncState = StorageSyncState.LOCAL_ONLY,
    val baseCloudAnnotationsData: String? = null
) {
    /**
     * The local cached path wins over originalPath; a null localFilePath with originalPath
     * "plan.PDF" lowercases to "plan.pdf" and yields true.
     */
    val isPdf: Boolean get() = (localFilePath ?: originalPath).lowercase().endsWith(".pdf")
    /**
     * Either the name marker or the viewer role sets this, so an owner's copy named with the
     * marker is read-only while canEdit stays true.
     */
    val isReadOnlyOriginal: Boolean get() = name.contains("(Original - Read Only)", ignoreCase = true) || myRole.equals("viewer", ignoreCase = true)
    val canEdit: Boolean get() = !myRole.equals("viewer", ignoreCase = true)
    /**
     * The default id of 0, and any negative id, count as not cloud-backed.
     */
    val isCloudBacked: Boolean get() = id > 0
    /**
     * Blank strings count as absent, so "   " in both fields yields false.
     */
    val hasAnnotations: Boolean get() = !annotatedPath.isNullOrBlank() || !annotationsData.isNullOrBlank()

    /** True when a local file exists and the drawing is NOT cloud-only. */
    val isSavedOnPhone: Boolean get() = !localFilePath.isNullOrBlank() && syncState != StorageSyncState.CLOUD_ONLY
}
