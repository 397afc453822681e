/*
 * Pulls the cloud workspace and updates the view model's state from the result. On success it
 * replaces the user, teams and invites, and merges the cloud projects and drawings with local
 * ones. On failure it marks the cloud as disconnected. When `silent` is true, the loading
 * indicator and banner text are left untouched.
 */
package com.norvaza.app.ui

import com.norvaza.app.model.UserProfile

internal suspend fun DrawingsViewModel.refreshCloudWorkspace(silent: Boolean) {
    if (!silent) {
        isLoading = true
        loadingMessage = "Syncing BluePrint Cloud workspace..."
    }
    val res = cloudProvider.fetchWorkspace()
    // Loading is cleared before the result is handled, so it ends on both success and failure.
    if (!silent) isLoading = false
    res.onSuccess { snap ->
        isCloudConnected = true
        currentUser = snap.user
        teams = snap.teams
        pendingInvites = snap.pendingInvites
        projects = localStore.mergeCloudAndLocalProjects(snap.projects)
        drawings = localStore.mergeCloudAndLocalDrawings(snap.drawings)
        if (!silent) {
            // The banner counts come from the cloud snapshot, not from the merged lists.
            statusBannerMessage = "Synced ${snap.projects.size} cloud project(s) & ${snap.drawings.size} blueprint(s)"
        }
    }.onFailure { e ->
        isCloudConnected = false
        // Fall back to a local author profile when nobody is signed in
        if (!cloudProvider.isSignedIn) {
            // Signed-in users keep their previous profile even while offline.
            currentUser = UserProfile(id = 1, name = localStore.localAuthorName)
        }
        if (!silent) {
            statusBannerMessage = "Cloud offline — working from local device storage (${e.message})"
        }
    }
}
