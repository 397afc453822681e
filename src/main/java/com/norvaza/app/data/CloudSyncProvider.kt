/*
 * Declares the cloud operations the app uses: account sign-in, workspace and drawing transfer,
 * team and membership management, project access, and per-drawing annotation and scale updates.
 * Every operation suspends and reports its outcome through a Result, so callers branch on success
 * or failure. cachedUser, isSignedIn and isConnected expose the current session and reachability
 * state.
 */
package com.norvaza.app.data

import com.norvaza.app.model.CloudTeam
import com.norvaza.app.model.Project
import com.norvaza.app.model.TeamDetailsPayload
import com.norvaza.app.model.UserProfile
import java.io.File

interface CloudSyncProvider {
    val cloudBaseUrl: String
    val cachedUser: UserProfile?
    val isSignedIn: Boolean
    val isConnected: Boolean
    /**
     * Returns everything in one snapshot: the user, teams, pending invites, projects and drawings.
     */
    suspend fun fetchWorkspace(): Result<CloudWorkspaceSnapshot>
    /**
     * The annotation data and scale ratio in the result may each be null, as may who last updated
     * it and when.
     */
    suspend fun fetchDrawingAnnotation(drawingId: Int): Result<CloudAnnotationSnapshot>
    suspend fun downloadBlueprint(drawingId: Int, destFile: File): Result<File>
    suspend fun uploadBlueprint(projectId: Int, name: String, file: File, annotationsJson: String? = null, scaleRatio: Double? = null): Result<Int>
    suspend fun login(email: String, password: String): Result<UserProfile>
    suspend fun register(name: String, email: String, password: String): Result<UserProfile>
    suspend fun logout()
    suspend fun createTeam(name: String): Result<CloudTeam>
    suspend fun createCloudProject(name: String, description: String, teamId: Int?, restrictedAccess: Boolean, assignedUserIds: List<Int>): Result<Project>
    suspend fun joinTeamByCode(inviteCode: String): Result<String>
    suspend fun fetchTeamDetails(teamId: Int): Result<TeamDetailsPayload>
    suspend fun updateMemberRole(teamId: Int, userId: Int, role: String): Result<Unit>
    suspend fun removeMember(teamId: Int, userId: Int): Result<Unit>
    suspend fun inviteMember(teamId: Int, email: String, role: String): Result<String>
    suspend fun respondInvite(inviteId: Int, accept: Boolean): Result<Unit>
    suspend fun regenerateInviteCode(teamId: Int): Result<String>
    suspend fun updateProjectAccess(projectId: Int, restrictedAccess: Boolean, assignedUserIds: List<Int>): Result<Unit>
    suspend fun deleteCloudDrawing(drawingId: Int): Result<Unit>
    suspend fun updateDrawingScale(drawingId: Int, scaleRatio: Double): Result<Unit>
    suspend fun uploadPhoto(projectId: Int, photoFile: File): Result<String>
    /**
     * annotationsJson and scaleRatio may each be null; a null one is left out of the request.
     */
    suspend fun saveDrawingAnnotation(drawingId: Int, annotationsJson: String?, scaleRatio: Double?): Result<Unit>
}
