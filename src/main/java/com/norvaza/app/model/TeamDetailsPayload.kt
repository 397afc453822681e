/*
 * Groups one team with its members and invites in one value.
 */
package com.norvaza.app.model

data class TeamDetailsPayload(
    val team: CloudTeam,
    val members: List<TeamMember>,
    val invites: List<TeamInvite>
)
