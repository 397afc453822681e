/*
 * Holds the app's screen state as Compose values and routes each user action either to the phone
 * store or to the cloud provider. Cloud calls go through runCloud, which shows a loading message,
 * turns a thrown or returned failure into a banner, and resyncs signedInToCloud with the provider,
 * refreshing the workspace when that changed. Record updates from import, rename, move, upload and
 * download go through replaceDrawingInList, keyed by localId, which also keeps
 * activeEditingDrawing pointing at the newest copy. Uploads and downloads rewrite a record's id,
 * project and syncState, then save it to the store before the list, so both agree.
 */
package com.norvaza.app.ui

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norvaza.app.data.BluePrintCloudApiClient
import com.norvaza.app.data.CloudSyncProvider
import com.norvaza.app.data.LocalBlueprintStore
import com.norvaza.app.model.CloudTeam
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.Project
import com.norvaza.app.model.StorageSyncState
import com.norvaza.app.model.TeamDetailsPayload
import com.norvaza.app.model.TeamInvite
import com.norvaza.app.model.UserProfile
import java.io.File
import kotlinx.coroutines.launch

/**
 * App state shared by the dashboard, the cloud dialogs and the editor. Every value the screens
 * read is Compose state, so assigning it recomposes them.
 */
class DrawingsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Built from the Application for each view model; projects and drawings are read and written
     * through localStore, network actions through cloudProvider.
     */
    val localStore = LocalBlueprintStore(app)
    val cloudProvider: CloudSyncProvider = BluePrintCloudApiClient(app)

    /**
     * Seeded synchronously from the store on construction; later code always assigns a new list
     * rather than mutating the old one, which is what makes Compose see the change.
     */
    var projects by mutableStateOf(localStore.getProjects())
    var drawings by mutableStateOf(localStore.getLocalDrawings())
    var teams by mutableStateOf<List<CloudTeam>>(emptyList())
    var pendingInvites by mutableStateOf<List<TeamInvite>>(emptyList())
    /**
     * Starts as the provider's cached user when there is one, otherwise a local profile named
     * after the local author.
     */
    var currentUser by mutableStateOf(cloudProvider.cachedUser ?: localUser())
    var isCloudConnected by mutableStateOf(false)
    var isLoading by mutableStateOf(false)
    var loadingMessage by mutableStateOf("")
    /**
     * Null means no message; each action overwrites it, so only the latest message survives.
     */
    var statusBannerMessage by mutableStateOf<String?>(null)
    /**
     * Non-null while a drawing is open in the editor; replaceDrawingInList swaps in updated copies
     * that share its localId.
     */
    var activeEditingDrawing by mutableStateOf<DrawingRecord?>(null)
    var activeTeamDetails by mutableStateOf<TeamDetailsPayload?>(null)

    /** Mirrors cloudProvider.isSignedIn as Compose state; updated after every cloud call. */
    var signedInToCloud by mutableStateOf(cloudProvider.isSignedIn)

    /**
     * A session already known to the provider triggers a silent refresh at startup, so a stale
     * session fails without a banner.
     */
    init {
        if (signedInToCloud) refreshCloudWorkspaceNow(silent = true)
    }

    fun isSignedInToCloud(): Boolean = signedInToCloud

    /**
     * The id is fixed at 1, so the local profile keeps the same id whatever name it carries.
     */
    private fun localUser() = UserProfile(id = 1, name = localStore.localAuthorName)

    /**
     * Runs one cloud call in viewModelScope. A failure, returned or thrown, shows in the banner;
     * onSuccess runs only after success. A change of the sign-in state (login, register, a 401)
     * refreshes the workspace.
     */
    private fun <T> runCloud(loading: String? = null, call: suspend () -> Result<T>, onSuccess: (T) -> Unit) {
        viewModelScope.launch {
            if (loading != null) {
                isLoading = true
                loadingMessage = loading
            }
            // Catching here lets a thrown exception take the same path as a Result.failure, so the
            // loading flag below is always cleared.
            val res = try { call() } catch (e: Exception) { Result.failure(e) }
            if (loading != null) isLoading = false
            // Compares the state before and after the call: a login flips false to true, a lost
            // session flips true to false, and either way the workspace reloads in the background
            // while onSuccess runs.
            if (signedInToCloud != cloudProvider.isSignedIn) {
                signedInToCloud = cloudProvider.isSignedIn
                refreshCloudWorkspaceNow(silent = true)
            }
            // The fallback text covers exceptions whose message is null.
            res.onSuccess(onSuccess).onFailure { statusBannerMessage = "⚠️ ${it.message ?: "Cloud request failed"}" }
        }
    }

    /** Non-suspend entry for clicks; launches the suspend extension refreshCloudWorkspace. */
    fun refreshCloudWorkspaceNow(silent: Boolean = false) {
        // Any exception ends the loading state and marks the cloud disconnected; silent callers
        // (startup and after changes) get no banner.
        viewModelScope.launch {
            try {
                refreshCloudWorkspace(silent)
            } catch (e: Exception) {
                isLoading = false
                isCloudConnected = false
                if (!silent) statusBannerMessage = "⚠️ Cloud sync failed: ${e.message}"
            }
            // Runs after success and failure alike; if the provider no longer has a session, user,
            // teams and invites fall back to the signed-out defaults.
            signedInToCloud = cloudProvider.isSignedIn
            if (!signedInToCloud) {
                currentUser = localUser()
                teams = emptyList()
                pendingInvites = emptyList()
            }
        }
    }

    // ── Account ──────────────────────────────────────────────────────────────────────────────

    fun loginCloudAccount(email: String, pass: String) =
        runCloud("Signing in...", { cloudProvider.login(email, pass) }) { user ->
            currentUser = user
            // runCloud also sees the sign-in state flip here and starts a silent workspace
            // refresh.
            statusBannerMessage = "✅ Signed in as ${user.name}"
        }

    fun registerCloudAccount(name: String, email: String, pass: String) =
        runCloud("Creating account...", { cloudProvider.register(name, email, pass) }) { user ->
            currentUser = user
            statusBannerMessage = "✅ Account created for ${user.name}"
        }

    /**
     * Provider errors during logout are swallowed, so the local state is always reset and onDone
     * always runs.
     */
    fun logoutCloudAccount(onDone: () -> Unit = {}) {
        viewModelScope.launch {
            try { cloudProvider.logout() } catch (_: Exception) { }
            signedInToCloud = cloudProvider.isSignedIn
            isCloudConnected = false
            currentUser = localUser()
            teams = emptyList()
            pendingInvites = emptyList()
            activeTeamDetails = null
            statusBannerMessage = "Signed out of BluePrint Cloud"
            onDone()
            // This refresh runs with whatever sign-in state the provider reports after logout.
            refreshCloudWorkspaceNow(silent = true)
        }
    }

    /** The local author name; while signed out it is also the current user's name. */
    fun updateAuthorName(name: String) {
        localStore.localAuthorName = name
        if (!signedInToCloud) currentUser = localUser()
        // The name is read back from the store, so the banner shows it as stored.
        statusBannerMessage = "✅ Display name saved: ${localStore.localAuthorName}"
    }

    // ── Teams ────────────────────────────────────────────────────────────────────────────────

    fun respondToInvite(inviteId: Int, accept: Boolean, onDone: () -> Unit = {}) =
        runCloud(null, { cloudProvider.respondInvite(inviteId, accept) }) {
            // The invite leaves the local list at once; the refresh below then reloads from the
            // server.
            pendingInvites = pendingInvites.filter { it.id != inviteId }
            statusBannerMessage = if (accept) "✅ Invite accepted" else "Invite declined"
            onDone()
            refreshCloudWorkspaceNow(silent = true)
        }

    fun acceptTeamInvite(inviteId: Int, onDone: () -> Unit = {}) = respondToInvite(inviteId, true, onDone)

    fun joinTeamByCode(code: String, onDone: () -> Unit = {}) =
        runCloud(null, { cloudProvider.joinTeamByCode(code) }) { message ->
            statusBannerMessage = "✅ $message"
            onDone()
            refreshCloudWorkspaceNow(silent = true)
        }

    fun createTeam(name: String, onDone: () -> Unit = {}) =
        runCloud(null, { cloudProvider.createTeam(name) }) { team ->
            teams = teams + team
            statusBannerMessage = "✅ Team created: ${team.name}"
            onDone()
            refreshCloudWorkspaceNow(silent = true)
        }

    fun loadTeamDetails(teamId: Int) =
        runCloud(null, { cloudProvider.fetchTeamDetails(teamId) }) { activeTeamDetails = it }

    fun clearTeamDetails() {
        activeTeamDetails = null
    }

    fun regenerateTeamInviteCode(teamId: Int) =
        runCloud(null, { cloudProvider.regenerateInviteCode(teamId) }) { code ->
            statusBannerMessage = "✅ New invite code: $code"
            // Reloads the open team details so the new code shows there as well.
            loadTeamDetails(teamId)
            refreshCloudWorkspaceNow(silent = true)
        }

    fun inviteTeamMember(teamId: Int, email: String, role: String, onDone: () -> Unit = {}) =
        runCloud(null, { cloudProvider.inviteMember(teamId, email, role) }) { message ->
            statusBannerMessage = "✅ $message"
            onDone()
            // Only the details are reloaded here, with no workspace refresh.
            loadTeamDetails(teamId)
        }

    fun updateTeamMemberRole(teamId: Int, userId: Int, role: String, onDone: () -> Unit = {}) =
        runCloud(null, { cloudProvider.updateMemberRole(teamId, userId, role) }) {
            // A role change sets no success banner.
            onDone()
            loadTeamDetails(teamId)
        }

    fun removeTeamMember(teamId: Int, userId: Int, onDone: () -> Unit = {}) =
        runCloud(null, { cloudProvider.removeMember(teamId, userId) }) {
            onDone()
            loadTeamDetails(teamId)
            refreshCloudWorkspaceNow(silent = true)
        }

    /** No member picker: a restricted project starts with an empty assignee list. */
    fun createCloudProject(name: String, desc: String, teamId: Int?, restrictedAccess: Boolean, onDone: () -> Unit = {}) =
        runCloud(null, { cloudProvider.createCloudProject(name, desc, teamId, restrictedAccess, emptyList()) }) { project ->
            projects = localStore.mergeCloudAndLocalProjects(projects.filter { it.id > 0 && it.id != project.id } + project)
            statusBannerMessage = "✅ Cloud project created: ${project.name}"
            onDone()
            refreshCloudWorkspaceNow(silent = true)
        }

    // ── Folders and drawings (dashboard) ─────────────────────────────────────────────────────

    fun createLocalProject(name: String) {
        localStore.createLocalProject(name)
        projects = localStore.getProjects()
    }

    fun renameLocalProject(project: Project, newName: String) {
        projects = localStore.renameLocalProject(project.id, newName)
        drawings = localStore.getLocalDrawings()
    }

    fun deleteLocalProject(project: Project, deleteDrawings: Boolean) {
        // Negative ids are phone folders: with only one left, for example a single folder -1, the
        // delete is refused. Projects with id 0 or above skip this check.
        if (project.id < 0 && projects.count { it.id < 0 } <= 1) {
            statusBannerMessage = "⚠️ The last local folder can't be deleted"
            return
        }
        // The store returns the updated projects and drawings together, and both are assigned.
        val (p, d) = localStore.deleteLocalProject(project.id, deleteDrawings)
        projects = p
        drawings = d
    }

    /** Copies a picked PDF or image into the phone store; a cloud folder also gets it uploaded. */
    fun importDrawing(uri: Uri, project: Project, customName: String? = null) {
        viewModelScope.launch {
            isLoading = true
            loadingMessage = "Importing blueprint..."
            // The phone import finishes before any upload; if the upload fails, the imported phone
            // record stays listed and only the banner changes.
            localStore.importLocalUriToPhone(uri, customName, project.id, project.name, currentUser.name)
                .onSuccess { record ->
                    replaceDrawingInList(record)
                    statusBannerMessage = "✅ Imported ${record.name}"
                    // The upload runs in the same coroutine, so isLoading stays true until it
                    // ends; its banner replaces the import message.
                    if (project.isCloudProject) uploadToCloudProject(record, project)
                }
                .onFailure { statusBannerMessage = "⚠️ Import failed: ${it.message}" }
            isLoading = false
        }
    }

    fun renameDrawing(record: DrawingRecord, newName: String) {
        // A null from the store leaves the list unchanged.
        localStore.renameDrawing(record.localId, newName)?.let { replaceDrawingInList(it) }
    }

    /** Between phone folders the record only moves; a phone drawing put into a cloud project is uploaded. */
    fun moveDrawingToProject(record: DrawingRecord, target: Project) {
        // The cloud-backed check comes first, so a cloud drawing is refused even when the target
        // is another cloud project.
        if (record.isCloudBacked) {
            statusBannerMessage = "⚠️ Cloud drawings stay in their cloud project"
        } else if (target.isCloudProject) {
            viewModelScope.launch {
                isLoading = true
                loadingMessage = "Uploading ${record.name}..."
                // uploadToCloudProject sets its own failure banner and returns null, so a banner
                // is set here only on success.
                uploadToCloudProject(record, target)?.let { statusBannerMessage = "✅ Uploaded ${it.name} to ${target.name}" }
                isLoading = false
            }
        } else {
            localStore.moveDrawingToProject(record.localId, target)?.let { replaceDrawingInList(it) }
        }
    }

    /** Uploads a phone drawing; on success the record becomes SYNCED_CLOUD under its cloud id. */
    private suspend fun uploadToCloudProject(record: DrawingRecord, target: Project): DrawingRecord? {
        val res = try {
            // A record without a local path fails with a message and is handled like any other
            // upload failure.
            val file = File(record.localFilePath ?: throw Exception("No file on this phone"))
            cloudProvider.uploadBlueprint(target.id, record.name, file, record.annotationsData, record.scaleRatio)
        } catch (e: Exception) {
            Result.failure(e)
        }
        // Resyncs the sign-in flag, but unlike runCloud it starts no refresh when it changed.
        signedInToCloud = cloudProvider.isSignedIn
        // The cloud id replaces id while localId stays, so replaceDrawingInList updates the same
        // entry; baseCloudAnnotationsData becomes exactly what was just uploaded.
        return res.fold({ cloudId ->
            record.copy(
                id = cloudId,
                projectId = target.id,
                projectName = target.name,
                syncState = StorageSyncState.SYNCED_CLOUD,
                baseCloudAnnotationsData = record.annotationsData
            ).also {
                localStore.upsertLocalDrawing(it)
                replaceDrawingInList(it)
            }
        }, {
            statusBannerMessage = "⚠️ Upload failed: ${it.message}"
            null
        })
    }

    /** Deletes the phone record; a cloud drawing the user may edit is deleted in the cloud first. */
    fun deleteDrawing(record: DrawingRecord) {
        // A cloud drawing the user can't edit is only removed from the phone; for an editable one
        // the phone record goes only if the cloud delete succeeds.
        if (record.isCloudBacked && record.canEdit) {
            runCloud(null, { cloudProvider.deleteCloudDrawing(record.id) }) { removeDrawing(record) }
        } else {
            removeDrawing(record)
        }
    }

    private fun removeDrawing(record: DrawingRecord) {
        localStore.deleteLocalDrawing(record)
        // Filtered by localId, so cloud and phone records are matched the same way.
        drawings = drawings.filter { it.localId != record.localId }
        statusBannerMessage = "🗑️ Deleted ${record.name}"
    }

    /** Frees the phone copy of a cloud drawing; it stays listed as CLOUD_ONLY. */
    fun removeLocalCacheOnly(record: DrawingRecord) {
        // The store returns the updated record, which replaces the old entry.
        replaceDrawingInList(localStore.removeLocalCacheOnly(record))
    }

    /** Replaces the record with the same localId in drawings, or adds it first; the open drawing follows. */
    fun replaceDrawingInList(record: DrawingRecord) {
        val index = drawings.indexOfFirst { it.localId == record.localId }
        // For example, with drawings [A, B], a record with B's localId gives [A, B'], and a new
        // localId C gives [C, A, B].
        drawings = if (index >= 0) drawings.toMutableList().also { it[index] = record } else listOf(record) + drawings
        // Keeps the editor on the newest copy, so a sync while the drawing is open is not lost.
        if (activeEditingDrawing?.localId == record.localId) activeEditingDrawing = record
    }

    // ── Editor ───────────────────────────────────────────────────────────────────────────────

    /** A CLOUD_ONLY drawing is downloaded (file + latest annotations) before it opens. */
    fun openDrawing(record: DrawingRecord) {
        // Opens at once only with a local file and a state other than CLOUD_ONLY; a CLOUD_ONLY
        // record downloads even when it still has a path.
        if (record.syncState != StorageSyncState.CLOUD_ONLY && record.localFilePath != null) {
            activeEditingDrawing = record
            return
        }
        viewModelScope.launch {
            isLoading = true
            loadingMessage = "Downloading ${record.name}..."
            try {
                // The extension comes from originalPath, so "plan.PNG" gives png and no extension
                // gives pdf; the file is saved as localId.ext in the blueprints directory.
                val ext = File(record.originalPath).extension.lowercase().ifBlank { "pdf" }
                val file = cloudProvider.downloadBlueprint(record.id, File(localStore.blueprintsDir, "${record.localId}.$ext")).getOrThrow()
                // Annotations are optional: a failed fetch keeps the record's own annotations,
                // while a failed download throws into the catch below.
                val ann = cloudProvider.fetchDrawingAnnotation(record.id).getOrNull()
                // Null fields in the fetched annotation keep the record's values; the file path
                // and SYNCED_CLOUD are applied in both cases.
                val synced = (ann?.let {
                    record.copy(
                        annotationsData = it.annotationsData,
                        scaleRatio = it.scaleRatio ?: record.scaleRatio,
                        updatedByName = it.updatedByName ?: record.updatedByName,
                        updatedAt = it.updatedAt ?: record.updatedAt,
                        baseCloudAnnotationsData = it.annotationsData
                    )
                } ?: record).copy(localFilePath = file.absolutePath, syncState = StorageSyncState.SYNCED_CLOUD)
                localStore.upsertLocalDrawing(synced)
                replaceDrawingInList(synced)
                activeEditingDrawing = synced
            } catch (e: Exception) {
                statusBannerMessage = "⚠️ Could not download ${record.name}: ${e.message}"
            }
            isLoading = false
            // Resynced last, because either network call may have changed the provider's session.
            signedInToCloud = cloudProvider.isSignedIn
        }
    }

    fun closeDrawingEditor() {
        activeEditingDrawing = null
        // Reloads the list from the store instead of keeping the in-memory copy.
        drawings = localStore.getLocalDrawings()
    }

    /** A blank grid sheet in the project, added to the list and opened. */
    fun createBlankSheet(project: Project, name: String) =
        addAndOpen(createBlankGridRecord(project, name.trim().ifBlank { "Blank Sheet" }))

    /**
     * A blank name falls back to the source name, so "  " on "Plan A" gives "Plan A (copy)".
     */
    fun saveAsNewCopy(allPages: Map<Int, PageAnnotations>, source: DrawingRecord, newName: String, scaleRatio: Double?, baked: Bitmap) =
        addAndOpen(saveAsNewDrawingCopyRecord(allPages, source, newName.trim().ifBlank { "${source.name} (copy)" }, scaleRatio, baked))

    /** A new record in a cloud project is uploaded first (it opens as a phone drawing if that fails). */
    private fun addAndOpen(record: DrawingRecord) {
        // Listed before any upload, so the record shows even if the upload fails; on success the
        // entry with the same localId becomes the SYNCED_CLOUD copy.
        replaceDrawingInList(record)
        // A project missing from the current list is treated as a phone folder.
        val project = projects.firstOrNull { it.id == record.projectId }
        if (project == null || !project.isCloudProject) {
            openDrawing(record)
            return
        }
        viewModelScope.launch {
            isLoading = true
            loadingMessage = "Uploading ${record.name}..."
            val synced = uploadToCloudProject(record, project)
            isLoading = false
            // Either record opens straight away if it has a local file path and is not CLOUD_ONLY;
            // otherwise openDrawing tries a download.
            openDrawing(synced ?: record)
        }
    }
}
