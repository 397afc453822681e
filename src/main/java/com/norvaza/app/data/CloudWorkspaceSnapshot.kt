package com.norvaza.app.data

import com.norvaza.app.model.CloudTeam
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.Project
import com.norvaza.app.model.TeamInvite
import com.norvaza.app.model.UserProfile

/** Cloud workspace of the signed-in user: teams, pending invites, projects and drawings. */
data class CloudWorkspaceSnapshot(
    val user: UserProfile,
    val teams: List<CloudTeam>,
    val pendingInvites: List<TeamInvite>,
    val projects: List<Project>,
    val drawings: List<DrawingRecord>
)
