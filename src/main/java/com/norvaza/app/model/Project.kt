package com.norvaza.app.model

import com.google.gson.annotations.SerializedName

/**
 * The defaults describe a local project owned by the user. An id of -1 is not positive, so the
 * project counts as cloud only when cloudProjectId is non-blank.
 */
data class Project(
    val id: Int = -1,
    val name: String = "My Blueprints",
    val description: String = "",
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("is_cloud_shared") val isCloudShared: Boolean = false,
    @SerializedName("cloud_project_id") val cloudProjectId: String? = null,
    @SerializedName("team_id") val teamId: Int? = null,
    @SerializedName("team_name") val teamName: String? = null,
    @SerializedName("restricted_access") val restrictedAccess: Boolean = false,
    @SerializedName("my_role") val myRole: String = "owner"
) {
    /** A project is a cloud project when it has a positive id or a non-blank cloud id. */
    val isCloudProject: Boolean
        get() = id > 0 || !cloudProjectId.isNullOrBlank()

    /** Role-based editability: any non-viewer role is editable. */
    val canEdit: Boolean
        get() = !myRole.equals("viewer", ignoreCase = true)
}
