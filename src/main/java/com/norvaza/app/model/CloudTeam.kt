/*
 * Holds a team record parsed by Gson, which maps its snake_case JSON keys onto fields, and works
 * out ownership from the caller's role string.
 */
package com.norvaza.app.model

import com.google.gson.annotations.SerializedName

data class CloudTeam(
    val id: Int = 0,
    val name: String = "",
    @SerializedName("owner_user_id") val ownerUserId: Int = 0,
    @SerializedName("invite_code") val inviteCode: String = "",
    @SerializedName("my_role") val myRole: String = "editor",
    @SerializedName("member_count") val memberCount: Int = 1,
    @SerializedName("project_count") val projectCount: Int = 0,
    @SerializedName("max_users") val maxUsers: Int = 5
) {
    /**
     * The match ignores case, so "Owner" also counts; the default role "editor" gives false.
     */
    val isOwner: Boolean
        get() = myRole.equals("owner", true)
}
