/*
 * One team member's identity, role and join time, read-only.
 */
package com.norvaza.app.model

import com.google.gson.annotations.SerializedName

/**
 * Role defaults to editor, and joinedAt stays raw text.
 */
data class TeamMember(
    @SerializedName("user_id") val userId: Int = 0,
    val name: String = "",
    val email: String = "",
    val role: String = "editor",
    @SerializedName("joined_at") val joinedAt: String = ""
)
