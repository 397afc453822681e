/*
 * One team invite, whose snake_case JSON keys map to camelCase fields.
 */
package com.norvaza.app.model

import com.google.gson.annotations.SerializedName

/**
 * Role defaults to editor, and createdAt is kept as unparsed text.
 */
data class TeamInvite(
    val id: Int = 0,
    @SerializedName("team_id") val teamId: Int = 0,
    @SerializedName("team_name") val teamName: String = "",
    val email: String = "",
    val role: String = "editor",
    @SerializedName("invited_by_name") val invitedByName: String = "",
    @SerializedName("created_at") val createdAt: String = ""
)
