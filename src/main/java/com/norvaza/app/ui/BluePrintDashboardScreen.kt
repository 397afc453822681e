/*
 * Builds the dashboard as one scrolling column: a top bar with the account line, an optional
 * status banner, the cloud account, invites and teams when signed in, action buttons, one section
 * per folder and an Unsorted section for drawings whose folder is not listed. Each dialog is
 * driven by its own remembered flag or nullable item: a button sets it, the dialog renders while
 * it is set, and confirming or dismissing clears it before the view model call. Chained dialogs
 * clear their own state before setting the next one, so only one is open at a time.
 */
package com.norvaza.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvaza.app.model.CloudTeam
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.Project
import com.norvaza.app.model.StorageSyncState

/**
 * Panel colour for banners, folder sections and dialogs; the accent is the default for buttons,
 * field borders and the dialog confirm text.
 */
private val DashSurface = Color(0xFF1E293B)
private val DashAccent = Color(0xFF4A8AA2)

/**
 * The dashboard: folders (local negative ids, cloud positive) with their drawings, the status
 * banner, the cloud account, teams and invites, and the dialogs that act on them.
 */
@Composable
fun BluePrintDashboardScreen(viewModel: DrawingsViewModel) {
    // Each dialog below is shown while its flag is true or its holder is non-null; the nullable
    // holders also carry the team, folder or drawing the dialog acts on.
    var showHub by remember { mutableStateOf(false) }
    var manageTeam by remember { mutableStateOf<CloudTeam?>(null) }
    // Team id for the next cloud project, set by the hub or team dialog just before
    // showCreateProject is raised; it keeps its last value after the dialog closes.
    var createProjectTeamId by remember { mutableStateOf<Int?>(null) }
    var showCreateProject by remember { mutableStateOf(false) }
    var showImport by remember { mutableStateOf(false) }
    var showNewSheet by remember { mutableStateOf(false) }
    var showNewFolder by remember { mutableStateOf(false) }
    var folderActions by remember { mutableStateOf<Project?>(null) }
    var renameFolder by remember { mutableStateOf<Project?>(null) }
    var deleteFolder by remember { mutableStateOf<Project?>(null) }
    // The drawing actions dialog hands its record on to one of the three holders below and clears
    // itself first.
    var drawingActions by remember { mutableStateOf<DrawingRecord?>(null) }
    var renameDrawing by remember { mutableStateOf<DrawingRecord?>(null) }
    var moveDrawing by remember { mutableStateOf<DrawingRecord?>(null) }
    var deleteDrawing by remember { mutableStateOf<DrawingRecord?>(null) }
    // The folder and name chosen in the import dialog wait here for the system picker's answer.
    var importTarget by remember { mutableStateOf<Project?>(null) }
    // Copied here as typed; a blank value becomes null when passed to importDrawing.
    var importName by remember { mutableStateOf("") }

    // OpenDocument gives a null Uri when the user backs out of the picker, and then nothing is
    // imported; importTarget is only set by the import dialog, so a null target also skips the
    // import.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        val target = importTarget
        if (uri != null && target != null) viewModel.importDrawing(uri, target, importName.ifBlank { null })
    }

    // Read once per composition and shared by the sections and dialogs below.
    val projects = viewModel.projects
    val signedIn = viewModel.isSignedInToCloud()
    val user = viewModel.currentUser

    // Everything scrolls together in one column with no lazy list, so every folder and drawing is
    // composed at once.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(HubBgDark)
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Top bar
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("📐 BluePrint", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // Signed in: the user's name after a cloud mark, with "(offline)" appended while
                // isCloudConnected is false; otherwise the local mode label with the same name.
                Text(
                    if (signedIn) "☁️ ${user.name}${if (viewModel.isCloudConnected) "" else " (offline)"}" else "📱 Local mode • ${user.name}",
                    color = HubMuted, fontSize = 11.sp
                )
            }
            // Opens CloudAccountAndTeamsDialog through showHub.
            Button(
                onClick = { showHub = true },
                colors = ButtonDefaults.buttonColors(containerColor = DashAccent)
            ) { Text("☁️ Cloud", fontWeight = FontWeight.Bold) }
        }

        // Status banner
        viewModel.statusBannerMessage?.let { message ->
            Surface(shape = RoundedCornerShape(10.dp), color = DashSurface, modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(message, color = Color.White, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    // Closing the banner clears the view model's message, so the banner stays
                    // hidden until a new message is set.
                    TextButton(onClick = { viewModel.statusBannerMessage = null }) { Text("✕", color = HubMuted) }
                }
            }
        }

        // Signed-in account, invites and teams
        if (signedIn) {
            Surface(shape = RoundedCornerShape(10.dp), color = DashSurface, modifier = Modifier.fillMaxWidth()) {
                CloudAccountRow(user, viewModel)
            }
            if (viewModel.pendingInvites.isNotEmpty()) {
                Text("📩 TEAM INVITES (${viewModel.pendingInvites.size})", color = HubAmber, fontSize = 11.sp, fontWeight = FontWeight.Black)
                viewModel.pendingInvites.forEach { invite ->
                    Surface(shape = RoundedCornerShape(10.dp), color = DashSurface, modifier = Modifier.fillMaxWidth()) {
                        InviteRowContent(invite, viewModel)()
                    }
                }
            }
            if (viewModel.teams.isNotEmpty()) {
                Text("👥 TEAMS (${viewModel.teams.size})", color = HubAccent, fontSize = 11.sp, fontWeight = FontWeight.Black)
                viewModel.teams.forEach { team ->
                    Surface(shape = RoundedCornerShape(10.dp), color = DashSurface, modifier = Modifier.fillMaxWidth()) {
                        // Choosing a team sets manageTeam, which opens TeamManagementDialog below.
                        TeamItemContent(team) { manageTeam = it }.Content()
                    }
                }
            }
        }

        // Actions
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // These buttons only raise dialog flags; the work happens when the dialog is
            // confirmed.
            DashButton("📥 Import File", Modifier.weight(1f)) { showImport = true }
            DashButton("📄 New Blank Sheet", Modifier.weight(1f)) { showNewSheet = true }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DashButton("📁 New Folder", Modifier.weight(1f)) { showNewFolder = true }
        }

        // Folders and their drawings; drawings whose folder is gone are listed last.
        projects.forEach { project ->
            FolderSection(
                title = "${if (project.isCloudProject) "☁️" else "📁"} ${project.name}",
                subtitle = listOfNotNull(
                    project.teamName?.let { "👥 $it" },
                    project.description.ifBlank { null },
                    if (project.restrictedAccess) "🔒 Restricted" else null
                ).joinToString(" • "),
                drawings = viewModel.drawings.filter { it.projectId == project.id },
                onFolderClick = if (project.id < 0) ({ folderActions = project }) else null,
                onOpen = { viewModel.openDrawing(it) },
                onActions = { drawingActions = it }
            )
        }
        // A drawing is an orphan when no listed project has its projectId; orphans get no folder
        // menu (null click) but keep the open and action callbacks.
        val orphans = viewModel.drawings.filter { d -> projects.none { it.id == d.projectId } }
        if (orphans.isNotEmpty()) {
            FolderSection("📦 Unsorted", "", orphans, null, { viewModel.openDrawing(it) }, { drawingActions = it })
        }
    }

    // ── Cloud dialogs ────────────────────────────────────────────────────────────────────────
    if (showHub) {
        // Going on to team management or project creation closes the hub first, so the two dialogs
        // never stack; the team id the hub passes is stored for CreateCloudProjectDialog.
        CloudAccountAndTeamsDialog(
            viewModel = viewModel,
            onDismiss = { showHub = false },
            onOpenTeamManage = { showHub = false; manageTeam = it },
            onOpenCreateCloudProject = { teamId -> showHub = false; createProjectTeamId = teamId; showCreateProject = true }
        )
    }
    // Stays open while manageTeam holds a team; starting a team project clears it and opens the
    // project dialog with that team's id.
    manageTeam?.let { team ->
        TeamManagementDialog(
            team = team,
            viewModel = viewModel,
            onDismiss = { manageTeam = null },
            onCreateTeamProject = { teamId -> manageTeam = null; createProjectTeamId = teamId; showCreateProject = true }
        )
    }
    // createProjectTeamId is read as left by whichever dialog opened this one.
    if (showCreateProject) {
        CreateCloudProjectDialog(createProjectTeamId, viewModel, onDismiss = { showCreateProject = false })
    }

    // ── Import, blank sheet, folders ─────────────────────────────────────────────────────────
    if (showImport) {
        // State remembered inside the if is dropped when the dialog closes, so each opening starts
        // with an empty name and the default folder.
        var name by remember { mutableStateOf("") }
        // Defaults to the first local folder (negative id), falling back to the first folder of
        // any kind.
        var target by remember { mutableStateOf(projects.firstOrNull { it.id < 0 } ?: projects.first()) }
        // The chosen folder and name are copied to the outer state before the dialog closes, since
        // this dialog's own state is gone by the time the picker answers; the picker accepts PDFs
        // and any image type.
        DashDialog(
            title = "📥 Import PDF or Image",
            confirmText = "📂 Choose File",
            onConfirm = {
                importTarget = target
                importName = name
                showImport = false
                picker.launch(arrayOf("application/pdf", "image/*"))
            },
            onDismiss = { showImport = false }
        ) {
            DashField(name, { name = it }, "Drawing name (optional)")
            // Only folders the user can edit are offered; tapping one changes the target without
            // closing the dialog.
            FolderChooser(projects.filter { it.canEdit }, target) { target = it }
        }
    }
    if (showNewSheet) {
        // Same pattern as import: a fresh name and the default folder each time the dialog opens.
        var name by remember { mutableStateOf("") }
        var target by remember { mutableStateOf(projects.firstOrNull { it.id < 0 } ?: projects.first()) }
        // Confirm is always enabled here, so the sheet name is passed to createBlankSheet even
        // when blank.
        DashDialog(
            title = "📄 New Blank Grid Sheet",
            confirmText = "Create Sheet",
            onConfirm = {
                showNewSheet = false
                viewModel.createBlankSheet(target, name)
            },
            onDismiss = { showNewSheet = false }
        ) {
            DashField(name, { name = it }, "Sheet name")
            FolderChooser(projects.filter { it.canEdit }, target) { target = it }
        }
    }
    if (showNewFolder) {
        var name by remember { mutableStateOf("") }
        // Confirm stays disabled until the folder name has a non-blank character.
        DashDialog(
            title = "📁 New Local Folder",
            confirmText = "Create Folder",
            confirmEnabled = name.isNotBlank(),
            onConfirm = {
                showNewFolder = false
                viewModel.createLocalProject(name)
            },
            onDismiss = { showNewFolder = false }
        ) {
            DashField(name, { name = it }, "Folder name")
        }
    }
    // Only reachable from local folder headers, because FolderSection gets a click handler only
    // for negative ids.
    folderActions?.let { project ->
        DashDialog(title = "Folder: ${project.name}", onDismiss = { folderActions = null }) {
            DashButton("✏️ Rename Folder", Modifier.fillMaxWidth()) { folderActions = null; renameFolder = project }
            DashButton("🗑️ Delete Folder", Modifier.fillMaxWidth()) { folderActions = null; deleteFolder = project }
        }
    }
    // The name field starts from the folder's current name; Save is disabled while it is blank.
    renameFolder?.let { project ->
        var name by remember { mutableStateOf(project.name) }
        DashDialog(
            title = "✏️ Rename Folder",
            confirmText = "Save Folder Name",
            confirmEnabled = name.isNotBlank(),
            onConfirm = {
                renameFolder = null
                viewModel.renameLocalProject(project, name)
            },
            onDismiss = { renameFolder = null }
        ) {
            DashField(name, { name = it }, "Folder name")
        }
    }
    // Both buttons close the dialog and call deleteLocalProject; they differ only in
    // deleteDrawings.
    deleteFolder?.let { project ->
        DashDialog(title = "🗑️ Delete ${project.name}?", onDismiss = { deleteFolder = null }) {
            Text("Its drawings can move to another local folder or be deleted with it.", color = HubMuted, fontSize = 12.sp)
            DashButton("Keep Drawings", Modifier.fillMaxWidth()) {
                deleteFolder = null
                viewModel.deleteLocalProject(project, deleteDrawings = false)
            }
            DashButton("Delete Drawings Too", Modifier.fillMaxWidth(), Color(0xFF991B1B)) {
                deleteFolder = null
                viewModel.deleteLocalProject(project, deleteDrawings = true)
            }
        }
    }

    // ── Drawing actions ──────────────────────────────────────────────────────────────────────
    drawingActions?.let { record ->
        DashDialog(title = record.name, onDismiss = { drawingActions = null }) {
            // Rename and move are offered only for drawings not backed by the cloud.
            if (!record.isCloudBacked) {
                DashButton("✏️ Rename Drawing", Modifier.fillMaxWidth()) { drawingActions = null; renameDrawing = record }
                DashButton("📂 Move to Folder", Modifier.fillMaxWidth()) { drawingActions = null; moveDrawing = record }
            }
            // Removing the phone copy needs a cloud-backed drawing that is fully synced, e.g. a
            // SYNCED_CLOUD drawing qualifies but a MODIFIED_OFFLINE one does not.
            if (record.isCloudBacked && record.syncState == StorageSyncState.SYNCED_CLOUD) {
                DashButton("📲 Remove Phone Copy", Modifier.fillMaxWidth()) {
                    drawingActions = null
                    viewModel.removeLocalCacheOnly(record)
                }
            }
            // Delete is always offered and goes through a confirm dialog rather than acting at
            // once.
            DashButton("🗑️ Delete Drawing", Modifier.fillMaxWidth(), Color(0xFF991B1B)) { drawingActions = null; deleteDrawing = record }
        }
    }
    // As with folders, the field starts from the drawing's current name and Save needs a non-blank
    // name.
    renameDrawing?.let { record ->
        var name by remember { mutableStateOf(record.name) }
        DashDialog(
            title = "✏️ Rename Drawing",
            confirmText = "Save Drawing Name",
            confirmEnabled = name.isNotBlank(),
            onConfirm = {
                renameDrawing = null
                viewModel.renameDrawing(record, name)
            },
            onDismiss = { renameDrawing = null }
        ) {
            DashField(name, { name = it }, "Drawing name")
        }
    }
    moveDrawing?.let { record ->
        DashDialog(title = "📂 Move ${record.name} to…", onDismiss = { moveDrawing = null }) {
            Text("Moving into a cloud project uploads the drawing.", color = HubMuted, fontSize = 12.sp)
            // Lists editable folders other than the drawing's current one, with none highlighted;
            // tapping a folder moves the drawing at once, as this dialog has no confirm button.
            FolderChooser(projects.filter { it.id != record.projectId && it.canEdit }, null) { target ->
                moveDrawing = null
                viewModel.moveDrawingToProject(record, target)
            }
        }
    }
    deleteDrawing?.let { record ->
        DashDialog(
            title = "🗑️ Delete ${record.name}?",
            confirmText = "Yes, Delete",
            onConfirm = {
                deleteDrawing = null
                viewModel.deleteDrawing(record)
            },
            onDismiss = { deleteDrawing = null }
        ) {
            // Only a cloud-backed drawing the user may edit is described as deleted from the cloud
            // for everyone; every other drawing gets the phone-only message.
            Text(
                if (record.isCloudBacked && record.canEdit) "It is also deleted from BluePrint Cloud for everyone." else "It is removed from this phone.",
                color = HubMuted, fontSize = 12.sp
            )
        }
    }
}

/** One folder: a header (tappable for local folders) and its drawings. */
@Composable
private fun FolderSection(
    title: String,
    subtitle: String,
    drawings: List<DrawingRecord>,
    onFolderClick: (() -> Unit)?,
    onOpen: (DrawingRecord) -> Unit,
    onActions: (DrawingRecord) -> Unit
) {
    Surface(shape = RoundedCornerShape(12.dp), color = DashSurface, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The header only becomes clickable, and only shows the ⋯ marker, when onFolderClick
            // is given.
            Row(
                modifier = Modifier.fillMaxWidth().let { if (onFolderClick != null) it.clickable(onClick = onFolderClick) else it },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // Blank parts are dropped before joining, e.g. an empty subtitle with 3
                    // drawings gives "3 drawing(s)", while a non-blank subtitle comes first,
                    // followed by " • 3 drawing(s)".
                    Text(
                        listOf(subtitle, "${drawings.size} drawing(s)").filter { it.isNotBlank() }.joinToString(" • "),
                        color = HubMuted, fontSize = 11.sp
                    )
                }
                if (onFolderClick != null) Text("⋯", color = HubMuted, fontSize = 18.sp)
            }
            if (drawings.isEmpty()) {
                Text("No drawings yet", color = HubMuted, fontSize = 12.sp)
            }
            drawings.forEach { record ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    /**
                     * Tapping the drawing's body opens it; the separate ⋯ button opens its
                     * actions.
                     */
                    Column(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(HubBgDark)
                            .clickable { onOpen(record) }
                            .padding(8.dp)
                    ) {
                        Text("${if (record.isPdf) "📄" else "🖼️"} ${record.name}", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        // listOfNotNull skips null parts, so an editable drawing shows no
                        // view-only tag and a drawing without updatedByName shows no author.
                        Text(
                            listOfNotNull(
                                syncLabel(record.syncState),
                                if (record.canEdit) null else "👁️ View only",
                                record.updatedByName?.let { "✍️ $it" },
                                record.updatedAt
                            ).joinToString(" • "),
                            color = HubMuted, fontSize = 10.sp
                        )
                    }
                    /**
                     * The button shows only an ellipsis, so a content description names the
                     * drawing for screen readers.
                     */
                    TextButton(
                        onClick = { onActions(record) },
                        modifier = Modifier.semantics { contentDescription = "Actions for ${record.name}" }
                    ) { Text("⋯", color = Color.White, fontSize = 18.sp) }
                }
            }
        }
    }
}

/**
 * The when has no else branch, so it must cover every StorageSyncState; adding a state fails
 * compilation until it gets a label here.
 */
private fun syncLabel(state: StorageSyncState): String = when (state) {
    StorageSyncState.LOCAL_ONLY -> "📱 On phone"
    StorageSyncState.SYNCED_CLOUD -> "☁️ Synced"
    StorageSyncState.MODIFIED_OFFLINE -> "✏️ Modified offline"
    StorageSyncState.CLOUD_ONLY -> "☁️ Cloud only"
}

/**
 * Uses the accent colour unless a colour is passed, as the delete buttons do with a dark red.
 */
@Composable
private fun DashButton(text: String, modifier: Modifier = Modifier, color: Color = DashAccent, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color)
    ) { Text(text, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
}

/**
 * A single-line white-on-dark field; the caller owns the text and updates it through onChange.
 */
@Composable
private fun DashField(value: String, onChange: (String) -> Unit, label: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedContainerColor = HubBgDark,
            unfocusedContainerColor = HubBgDark,
            cursorColor = DashAccent,
            focusedBorderColor = DashAccent,
            unfocusedBorderColor = HubBorder
        )
    )
}

/** Folder choice: each folder's plain name; the selected one is highlighted. */
@Composable
private fun FolderChooser(projects: List<Project>, selected: Project?, onSelect: (Project) -> Unit) {
    // Highlighting compares ids, so a folder stays highlighted even when a different Project
    // object with the same id is passed; a null selection highlights nothing.
    Text("Folder:", color = HubMuted, fontSize = 12.sp)
    projects.forEach { p ->
        OutlinedButton(
            onClick = { onSelect(p) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = if (p.id == selected?.id) DashAccent else Color.Transparent,
                contentColor = Color.White
            )
        ) { Text(p.name, fontSize = 12.sp) }
    }
}

/** A plain dark AlertDialog; without confirmText only "Cancel" is shown. */
@Composable
private fun DashDialog(
    title: String,
    onDismiss: () -> Unit,
    confirmText: String? = null,
    confirmEnabled: Boolean = true,
    onConfirm: () -> Unit = {},
    content: @Composable () -> Unit
) {
    // Tapping outside and Cancel both call onDismiss; the content sits in a scrolling column so
    // long folder lists fit inside the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (confirmText != null) {
                TextButton(onClick = onConfirm, enabled = confirmEnabled) { Text(confirmText, color = DashAccent, fontWeight = FontWeight.Bold) }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = HubMuted) } },
        title = { Text(title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) { content() }
        },
        containerColor = DashSurface
    )
}
