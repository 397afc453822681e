/*
 * Builds three Compose alert dialogs for the cloud account, team management and new cloud project
 * flows. All three read their data from DrawingsViewModel and send most actions back to it. The
 * account dialog switches between a sign-in or register form and a signed-in hub that lists
 * invites and teams. Tapping a team passes its CloudTeam to onOpenTeamManage, and the personal
 * project button calls onOpenCreateCloudProject with null. The team dialog loads details for its
 * own team when it opens and shows them only while activeTeamDetails carries that team's id. Each
 * close path clears those details first.
 */
package com.norvaza.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvaza.app.model.CloudTeam

/**
 * The Hub colors form the palette for the account and team dialogs. HubSurface is private to this
 * file. The other colors are public top-level values, so any file in the package can reach them.
 */
val HubBgDark = Color(0xFF0B1220)
private val HubSurface = Color(0xFF131E32)
val HubBorder = Color(0xFF24344D)
val HubAccent = Color(0xFF38BDF8)
val HubAmber = Color(0xFFF59E0B)
val HubEmerald = Color(0xFF10B981)
val HubMuted = Color(0xFF94A3B8)
val HubText = Color(0xFFE2E8F0)

// =============================================================================
// === DIALOG: CloudAccountAndTeamsDialog (sign-in or signed-in hub) ==========
// =============================================================================
@Composable
fun CloudAccountAndTeamsDialog(
    viewModel: DrawingsViewModel,
    onDismiss: () -> Unit,
    onOpenTeamManage: (CloudTeam) -> Unit,
    onOpenCreateCloudProject: (Int?) -> Unit
) {
    // Every remembered value here lives only while this dialog stays in composition. The text and
    // tab choice start again from their initial values each time the dialog enters composition.
    var authTab by remember { mutableStateOf(0) } // 0: Sign In, 1: Register
    var nameInput by remember { mutableStateOf("") }
    var emailInput by remember { mutableStateOf("") }
    var passInput by remember { mutableStateOf("") }
    // This field is seeded once from currentUser.name. The remember call has no key, so a later
    // change to the user's name does not refill the field while the dialog stays open.
    var localAuthorInput by remember { mutableStateOf(viewModel.currentUser.name) }
    var joinCodeInput by remember { mutableStateOf("") }
    var newTeamNameInput by remember { mutableStateOf("") }

    // One color set is built on each recomposition and shared by every text field in the dialog.
    // The focused and unfocused states differ only in border color.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        focusedContainerColor = HubBgDark,
        unfocusedContainerColor = HubBgDark,
        cursorColor = HubAccent,
        focusedBorderColor = HubAccent,
        unfocusedBorderColor = HubBorder
    )

    // The Close button and the outside-tap dismissal both call onDismiss directly. Unlike the team
    // dialog, nothing in the view model is cleared on the way out.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Close", color = HubMuted) }
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Default.Cloud, contentDescription = null, tint = HubAccent)
                // The title and the body both branch on isSignedInToCloud. They switch together
                // whenever a recomposition sees a different answer.
                Text(
                    if (viewModel.isSignedInToCloud()) "BluePrint Cloud & Teams" else "BluePrint Cloud Account",
                    color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold
                )
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // This branch is shown when not signed in. It is a local form whose only outputs
                // are the login, register and updateAuthorName calls.
                if (!viewModel.isSignedInToCloud()) {
                    Text(
                        "Sign in or create an account on app.example to back up projects, create teams, or join a shared team workspace.",
                        color = HubMuted, fontSize = 12.sp
                    )
                    // Tab Selector
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The two buttons act as a tab switch. The active tab gets the accent or
                        // emerald fill and white text, and the other gets HubBgDark with muted
                        // text.
                        Button(
                            onClick = { authTab = 0 },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = if (authTab == 0) HubAccent else HubBgDark)
                        ) { Text("Sign In", color = if (authTab == 0) Color.White else HubMuted) }
                        // The Register tab uses HubEmerald. The submit button below uses the same
                        // color while this tab is active.
                        Button(
                            onClick = { authTab = 1 },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = if (authTab == 1) HubEmerald else HubBgDark)
                        ) { Text("Register", color = if (authTab == 1) Color.White else HubMuted) }
                    }
                    // The name field appears only on the Register tab. nameInput keeps its text
                    // when the user switches back to Sign In, and the check below ignores it
                    // there.
                    if (authTab == 1) {
                        // Registration name field
                        OutlinedTextField(
                            value = nameInput,
                            onValueChange = { nameInput = it },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                            label = { Text("Full Name") },
                            singleLine = true,
                            colors = fieldColors
                        )
                    }
                    // Email Field
                    OutlinedTextField(
                        value = emailInput,
                        onValueChange = { emailInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                        label = { Text("Email") },
                        singleLine = true,
                        colors = fieldColors
                    )
                    // Password Field
                    OutlinedTextField(
                        value = passInput,
                        onValueChange = { passInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                        label = { Text("Password") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        colors = fieldColors
                    )
                    // The submit button is enabled only when this is true. For example, a
                    // non-blank email with the five-character password "abcde" fails. A
                    // six-character password passes on Sign In. On Register, the name " A " trims
                    // to one character and fails, while "Al" passes.
                    val isValid = emailInput.isNotBlank() && passInput.length >= 6 &&
                            (authTab == 0 || nameInput.trim().length >= 2)
                    Button(
                        onClick = {
                            if (authTab == 0) {
                                // Email and password are passed exactly as typed, without
                                // trimming. Any outcome, such as a change to isSignedInToCloud,
                                // comes back through the view model.
                                viewModel.loginCloudAccount(emailInput, passInput)
                            } else {
                                // The name is passed untrimmed, even though the check above
                                // measures its trimmed length.
                                viewModel.registerCloudAccount(nameInput, emailInput, passInput)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        enabled = isValid,
                        colors = ButtonDefaults.buttonColors(containerColor = if (authTab == 0) HubAccent else HubEmerald)
                    ) { Text(if (authTab == 0) "Sign In" else "Create Account", fontWeight = FontWeight.Bold) }
                    // Below the divider is a separate local-mode setting. It works whether or not
                    // any cloud call succeeds.
                    HorizontalDivider(color = HubBorder)
                    Text("Offline Display Name (local mode):", color = HubMuted, fontSize = 11.sp)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The field starts with the current user's name, from the seeding above.
                        OutlinedTextField(
                            value = localAuthorInput,
                            onValueChange = { localAuthorInput = it },
                            modifier = Modifier.weight(1f),
                            textStyle = TextStyle(color = Color.White, fontSize = 13.sp),
                            singleLine = true,
                            colors = fieldColors
                        )
                        // Save is always enabled and sends the field text as it stands, including
                        // an empty or blank name.
                        OutlinedButton(
                            onClick = { viewModel.updateAuthorName(localAuthorInput) },
                            shape = RoundedCornerShape(8.dp),
                            border = BorderStroke(1.dp, HubBorder)
                        ) { Text("Save", color = Color.White) }
                    }
                } else {
                    // Signed-in interface hub
                    val user = viewModel.currentUser
                    // Show Profile card
                    Surface(
                        modifier = Modifier.fillMaxWidth().border(1.dp, HubBorder, RoundedCornerShape(10.dp)),
                        shape = RoundedCornerShape(10.dp),
                        color = HubBgDark
                    ) {
                        // The profile row puts the name and account details on the left and the
                        // sign-out button on the right. The weighted column takes all width the
                        // button leaves.
                        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(user.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                // The role and subscriptionTier values are interpolated as they
                                // are. Whatever their string forms are is what appears after
                                // "Plan:".
                                Text("${user.email} · ${user.role} · Plan: ${user.subscriptionTier}", color = HubMuted, fontSize = 11.sp)
                            }
                            // Logout gets an empty callback. Any change to what the dialog shows
                            // must come from the view model's state.
                            OutlinedButton(
                                onClick = { viewModel.logoutCloudAccount { } },
                                shape = RoundedCornerShape(6.dp),
                                border = BorderStroke(1.dp, Color(0xFF991B1B)),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFEF4444))
                            ) { Text("Sign Out", fontSize = 11.sp) }
                        }
                    }
                    // Show Pending Invites
                    if (viewModel.pendingInvites.isNotEmpty()) {
                        // The count in the header is the size of pendingInvites at this
                        // composition. With zero invites, the whole section, header included, is
                        // skipped by the check above.
                        Text("📩 PENDING TEAM INVITES (${viewModel.pendingInvites.size})", color = HubAmber, fontSize = 11.sp, fontWeight = FontWeight.Black)
                        // Each pending invite gets its own card showing the team name, the role
                        // offered and the name of the inviter.
                        viewModel.pendingInvites.forEach { inv ->
                            Surface(
                                modifier = Modifier.fillMaxWidth().border(1.dp, Color(0x66F59E0B), RoundedCornerShape(10.dp)),
                                shape = RoundedCornerShape(10.dp),
                                color = Color(0xFF1F1A0D)
                            ) {
                                // The weighted column holds the text, so the Accept button keeps
                                // its natural width at the right edge.
                                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text("Team invite: ${inv.teamName}", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                                        Text("Role: ${inv.role} · From: ${inv.invitedByName}", color = HubMuted, fontSize = 10.sp)
                                    }
                                    // The invite is identified by its id. The empty callback
                                    // leaves any change to the list entirely to the view model.
                                    Button(
                                        onClick = { viewModel.acceptTeamInvite(inv.id) { } },
                                        shape = RoundedCornerShape(6.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = HubEmerald)
                                    ) { Text("Accept", fontSize = 11.sp) }
                                }
                            }
                        }
                    }
                    // Teams roster view
                    Text("👥 YOUR TEAMS (${viewModel.teams.size})", color = HubAccent, fontSize = 11.sp, fontWeight = FontWeight.Black)
                    // With no teams, a hint replaces the list and points to the join and create
                    // sections below.
                    if (viewModel.teams.isEmpty()) {
                        Text("Not in any team yet. Join one using an invite code below, or create your own team (Cloud Team tier).", color = HubMuted, fontSize = 11.sp)
                    } else {
                        // Each team card is clickable as a whole and passes its CloudTeam to
                        // onOpenTeamManage. This dialog does not dismiss itself here, so whether
                        // it stays open is up to the caller.
                        viewModel.teams.forEach { t ->
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .border(1.dp, HubBorder, RoundedCornerShape(10.dp))
                                    .clickable { onOpenTeamManage(t) },
                                shape = RoundedCornerShape(10.dp),
                                color = HubBgDark
                            ) {
                                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(t.name, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                        // This shows members against capacity, for example 3
                                        // members with maxUsers 5 reads "3/5 Users". The project
                                        // count is the team's projectCount.
                                        Text("Role: ${t.myRole} · ${t.memberCount}/${t.maxUsers} Users · ${t.projectCount} shared projects", color = HubMuted, fontSize = 10.sp)
                                    }
                                    // The arrow is decorative and has a null contentDescription.
                                    // The clickable Surface around it carries the action.
                                    Icon(Icons.Default.ArrowForward, contentDescription = null, tint = HubAccent)
                                }
                            }
                        }
                    }
                    HorizontalDivider(color = HubBorder)
                    // The join section is shown to every signed-in user, whatever their plan.
                    Text("Join a Team with Invite Code:", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each edit is upper-cased before it is stored, so "ab12c" typed by the
                        // user is held and shown as "AB12C".
                        OutlinedTextField(
                            value = joinCodeInput,
                            onValueChange = { joinCodeInput = it.uppercase() },
                            modifier = Modifier.weight(1f),
                            textStyle = TextStyle(color = Color.White, fontSize = 13.sp, fontFamily = FontFamily.Monospace),
                            placeholder = { Text("Invite code", color = HubMuted) },
                            singleLine = true,
                            colors = fieldColors
                        )
                        // Join is enabled once the trimmed code has at least five characters. For
                        // example, "AB12 " trims to four and stays disabled. The lambda clears the
                        // field whenever the view model invokes it.
                        Button(
                            onClick = { viewModel.joinTeamByCode(joinCodeInput) { joinCodeInput = "" } },
                            shape = RoundedCornerShape(8.dp),
                            enabled = joinCodeInput.trim().length >= 5,
                            colors = ButtonDefaults.buttonColors(containerColor = HubAccent)
                        ) { Text("Join") }
                    }
                    // This heading is always shown. The plan check below decides whether the
                    // controls or an explanation follow it.
                    Text("Create a New Team:", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    // canCreateTeams on the current user gates the create form. Without it, only
                    // the explanatory text appears.
                    if (user.canCreateTeams) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedTextField(
                                value = newTeamNameInput,
                                onValueChange = { newTeamNameInput = it },
                                modifier = Modifier.weight(1f),
                                textStyle = TextStyle(color = Color.White, fontSize = 13.sp),
                                placeholder = { Text("Team name", color = HubMuted) },
                                singleLine = true,
                                colors = fieldColors
                            )
                            // Create is enabled when the trimmed name has at least two characters:
                            // "Q" or " Q " stays disabled, "QA" enables. The untrimmed text is
                            // sent, and the callback clears the field.
                            Button(
                                onClick = { viewModel.createTeam(newTeamNameInput) { newTeamNameInput = "" } },
                                shape = RoundedCornerShape(8.dp),
                                enabled = newTeamNameInput.trim().length >= 2,
                                colors = ButtonDefaults.buttonColors(containerColor = HubAmber)
                            ) { Text("Create") }
                        }
                    } else {
                        // This text stands in for the create form when the user's plan does not
                        // allow teams.
                        Text(
                            "Creating a Team requires a BluePrint Cloud Team plan. Contact your administrator to activate Team tier on your account.",
                            color = HubMuted,
                            fontSize = 11.sp
                        )
                    }
                    // Passing null to onOpenCreateCloudProject starts the project dialog with no
                    // team selected, which is its personal scope.
                    if (user.canCreatePersonalCloud) {
                        HorizontalDivider(color = HubBorder)
                        OutlinedButton(
                            onClick = { onOpenCreateCloudProject(null) },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            border = BorderStroke(1.dp, HubAccent)
                        ) { Text("Create Personal Cloud Project", color = HubAccent) }
                    }
                }
            }
        },
        containerColor = HubSurface
    )
}

// Read and write accessors for the state values used by the cloud account and teams dialog.

internal var MutableState<Int>.authTab: Int
    get() = this.value
    set(value) { this.value = value }

private var MutableState<String>.nameInput: String
    get() = this.value
    set(value) { this.value = value }

private var MutableState<String>.emailInput: String
    get() = this.value
    set(value) { this.value = value }

private var MutableState<String>.passInput: String
    get() = this.value
    set(value) { this.value = value }

private var MutableState<String>.localAuthorInput: String
    get() = this.value
    set(value) { this.value = value }

private var MutableState<String>.joinCodeInput: String
    get() = this.value
    set(value) { this.value = value }

private var MutableState<String>.newTeamNameInput: String
    get() = this.value
    set(value) { this.value = value }

@Composable
fun TeamManagementDialog(
    team: CloudTeam,
    viewModel: DrawingsViewModel,
    onDismiss: () -> Unit,
    onCreateTeamProject: (Int) -> Unit
) {
    // The clipboard comes from the composition local. It is read once per composition and used by
    // the copy button below.
    val clipboard = LocalClipboardManager.current

    var inviteEmail by remember { mutableStateOf("") }
    // Invites default to the editor role. The role stays as chosen after an invite is sent,
    // because only the email is cleared.
    var inviteRole by remember { mutableStateOf("editor") }

    // Trigger team details load on open
    LaunchedEffect(team.id) {
        // The effect is keyed on team.id, so it runs when the dialog first composes and again only
        // if a different team id is passed in. Ordinary recompositions do not trigger a reload.
        viewModel.loadTeamDetails(team.id)
    }

    val teamDetails = viewModel.activeTeamDetails
    // activeTeamDetails may still hold another team's data. Accepting it only when the ids match
    // stops the wrong data from showing. For example, details for team 7 are ignored when this
    // dialog is for team 9, and the fields fall back to the passed CloudTeam.
    val currentDetails = if (teamDetails?.team?.id == team.id) teamDetails else null

    // Loaded details win over the CloudTeam the dialog was opened with. Any newer code in
    // activeTeamDetails replaces the one in the passed team.
    val inviteCode = currentDetails?.team?.inviteCode ?: team.inviteCode
    val myRole = currentDetails?.team?.myRole ?: team.myRole
    // The comparison ignores case, so "owner", "Owner" and "OWNER" all unlock the owner-only
    // controls.
    val isOwner = myRole.equals("owner", ignoreCase = true)

    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        focusedContainerColor = HubBgDark,
        unfocusedContainerColor = HubBgDark,
        focusedBorderColor = HubAccent,
        unfocusedBorderColor = HubBorder
    )

    // Both dismissal and the Close button clear the team details before calling onDismiss. The
    // shared activeTeamDetails is emptied as the dialog goes away.
    AlertDialog(
        onDismissRequest = {
            viewModel.clearTeamDetails()
            onDismiss()
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The amber group icon is decorative and has no content description.
                Icon(Icons.Default.Group, contentDescription = null, tint = HubAmber)
                Column {
                    Text(
                        text = team.name,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        fontSize = 17.sp
                    )
                    // The role shown here comes from the passed CloudTeam and is upper-cased, so
                    // "editor" reads "EDITOR".
                    Text(
                        text = "Your Role: ${team.myRole.uppercase()}",
                        color = HubAccent,
                        fontSize = 11.sp
                    )
                }
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Invite Code Section
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, Color(0x66F59E0B), RoundedCornerShape(10.dp)),
                    shape = RoundedCornerShape(10.dp),
                    color = HubBgDark
                ) {
                    // This card shows the team's invite code with copy and, for owners, regenerate
                    // controls.
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            text = "WORKSPACE INVITE CODE (PASSWORD)",
                            color = HubMuted,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // When inviteCode is an empty string, asterisks are shown in its
                            // place.
                            Text(
                                text = inviteCode.ifEmpty { "****" },
                                color = HubAmber,
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 22.sp
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                // Copy always writes the resolved inviteCode to the clipboard, not
                                // the text on screen.
                                IconButton(
                                    onClick = {
                                        clipboard.setText(AnnotatedString(inviteCode))
                                    },
                                    modifier = Modifier.size(32.dp)
                                ) {
                                    Icon(Icons.Default.ContentCopy, contentDescription = "Copy", tint = HubAccent, modifier = Modifier.size(16.dp))
                                }
                                // Only owners see the regenerate button. Nothing is stored from
                                // the call here, so a new code can appear only through the view
                                // model's team data.
                                if (isOwner) {
                                    IconButton(
                                        onClick = {
                                            viewModel.regenerateTeamInviteCode(team.id)
                                        },
                                        modifier = Modifier.size(32.dp)
                                    ) {
                                        Icon(Icons.Default.Refresh, contentDescription = "Regenerate", tint = HubAmber, modifier = Modifier.size(16.dp))
                                    }
                                }
                            }
                        }
                    }
                }

                // Team Project creation CTA
                if (team.myRole != "viewer") {
                    // The project button is hidden only when the passed team's role is exactly
                    // "viewer". The click hands the team id to onCreateTeamProject.
                    Button(
                        onClick = { onCreateTeamProject(team.id) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = HubAccent)
                    ) {
                        Text("New Project in ${team.name}", fontWeight = FontWeight.Bold, color = Color.White)
                    }
                }

                // Management Controls (Owner Only)
                if (isOwner) {
                    // Everything down to the members list shows only when isOwner is true.
                    HorizontalDivider(color = HubBorder)
                    Text("Invite Member by Email:", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    
                    // The invite email is kept as typed. The only check on it is the enablement
                    // rule of the Invite button.
                    OutlinedTextField(
                        value = inviteEmail,
                        onValueChange = { inviteEmail = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        placeholder = { Text("colleague@email.com", fontSize = 13.sp, color = HubMuted) },
                        textStyle = androidx.compose.ui.text.TextStyle(fontSize = 13.sp, color = Color.White),
                        colors = fieldColors
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Editor and Viewer act as a two-way toggle. The selected one gets a
                        // colored border and text, and the other gets the plain border and muted
                        // text.
                        OutlinedButton(
                            onClick = { inviteRole = "editor" },
                            modifier = Modifier.weight(1f),
                            border = BorderStroke(1.dp, if (inviteRole == "editor") HubEmerald else HubBorder)
                        ) {
                            Text("Editor", color = if (inviteRole == "editor") HubEmerald else HubMuted, fontSize = 12.sp)
                        }
                        OutlinedButton(
                            onClick = { inviteRole = "viewer" },
                            modifier = Modifier.weight(1f),
                            border = BorderStroke(1.dp, if (inviteRole == "viewer") HubAccent else HubBorder)
                        ) {
                            Text("Viewer", color = if (inviteRole == "viewer") HubAccent else HubMuted, fontSize = 12.sp)
                        }
                        // Invite sends the team id, the typed email and the chosen role. The
                        // callback clears only the email field when the view model invokes it.
                        Button(
                            onClick = {
                                viewModel.inviteTeamMember(team.id, inviteEmail, inviteRole) {
                                    inviteEmail = ""
                                }
                            },
                            enabled = inviteEmail.contains("@"),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = HubEmerald)
                        ) {
                            Text("Invite", fontWeight = FontWeight.Bold, color = Color.White)
                        }
                    }
                }

                HorizontalDivider(color = HubBorder)
                // Until details for this team are loaded, the list is empty, so the header reads
                // "MEMBERS (0)".
                val members = currentDetails?.members ?: emptyList()
                Text("MEMBERS (${members.size})", color = HubAccent, fontWeight = FontWeight.Black, fontSize = 11.sp)

                // The loading text shows whenever the member list is empty, which covers the time
                // before matching details arrive.
                if (members.isEmpty()) {
                    Text("Loading team members...", color = HubMuted, fontSize = 12.sp)
                } else {
                    // Each member row has an avatar, a name and email column on the left, and a
                    // role badge with owner controls on the right.
                    members.forEach { m ->
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .border(1.dp, HubBorder, RoundedCornerShape(8.dp)),
                            shape = RoundedCornerShape(8.dp),
                            color = HubBgDark
                        ) {
                            Row(
                                modifier = Modifier.padding(8.dp).fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // The avatar circle is amber for the "owner" role and
                                    // HubAccent for every other role.
                                    Box(
                                        modifier = Modifier
                                            .size(28.dp)
                                            .clip(CircleShape)
                                            .background(if (m.role == "owner") HubAmber else HubAccent),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        // The initials are the first two characters of the email,
                                        // upper-cased. For example, "jo.smith@…" gives "JO".
                                        // take(2) returns fewer characters for shorter emails
                                        // rather than failing.
                                        Text(
                                            text = m.email.take(2).uppercase(),
                                            color = Color.Black,
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                    Column {
                                        // An empty name falls back to the email. The email then
                                        // appears twice, once here and once in the muted line
                                        // below.
                                        Text(
                                            text = m.name.ifEmpty { m.email },
                                            color = Color.White,
                                            fontWeight = FontWeight.Bold,
                                            fontSize = 12.sp
                                        )
                                        Text(
                                            text = m.email,
                                            color = HubMuted,
                                            fontSize = 10.sp
                                        )
                                    }
                                }
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // The badge colors follow the role: amber for owner, emerald
                                    // for editor, and HubAccent for viewer and for any role string
                                    // not matched here.
                                    Surface(
                                        shape = RoundedCornerShape(4.dp),
                                        color = when (m.role) {
                                            "owner" -> HubAmber.copy(alpha = 0.15f)
                                            "editor" -> HubEmerald.copy(alpha = 0.15f)
                                            else -> HubAccent.copy(alpha = 0.15f)
                                        }
                                    ) {
                                        Text(
                                            text = m.role.uppercase(),
                                            color = when (m.role) {
                                                "owner" -> HubAmber
                                                "editor" -> HubEmerald
                                                else -> HubAccent
                                            },
                                            fontSize = 9.sp,
                                            fontWeight = FontWeight.Black,
                                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
                                        )
                                    }
                                    // Remove/Change role controls
                                    if (isOwner && m.role != "owner") {
                                        // Rows whose role is "owner" get no controls, so no owner
                                        // can be demoted or removed from this list. Any role other
                                        // than "editor", including unknown ones, is switched to
                                        // "editor" by the toggle.
                                        IconButton(
                                            onClick = {
                                                // Toggle role between editor and viewer
                                                val newRole = if (m.role == "editor") "viewer" else "editor"
                                                viewModel.updateTeamMemberRole(team.id, m.userId, newRole) { }
                                            },
                                            modifier = Modifier.size(24.dp)
                                        ) {
                                            Icon(Icons.Default.SwapHoriz, contentDescription = null, tint = HubMuted, modifier = Modifier.size(14.dp))
                                        }
                                        // Removal takes effect with a single tap, with no
                                        // confirmation. The empty callback leaves any refresh of
                                        // the list to the view model.
                                        IconButton(
                                            onClick = {
                                                viewModel.removeTeamMember(team.id, m.userId) { }
                                            },
                                            modifier = Modifier.size(24.dp)
                                        ) {
                                            Icon(Icons.Default.Close, contentDescription = null, tint = Color(0xFFEF4444), modifier = Modifier.size(14.dp))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Pending Invites
                val pending = currentDetails?.invites ?: emptyList()
                // Pending invites come only from loaded details for this team. The section is
                // skipped entirely when there are none.
                if (pending.isNotEmpty()) {
                    Text("PENDING INVITES (${pending.size})", color = HubMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    // Each invite is one bullet line with its email and upper-cased role.
                    pending.forEach { inv ->
                        Text("• ${inv.email} (${inv.role.uppercase()})", color = Color(0xFFCBD5E1), fontSize = 11.sp)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                viewModel.clearTeamDetails()
                onDismiss()
            }) {
                // This button repeats the dismissal path: clear the team details, then call
                // onDismiss.
                Text("Close", color = HubAccent, fontWeight = FontWeight.Bold)
            }
        },
        containerColor = HubSurface
    )
}

/**
 * Dialog for creating a new cloud project, either personal or shared with one of the user's teams.
 */
@Composable
fun CreateCloudProjectDialog(
    initialTeamId: Int?,
    viewModel: DrawingsViewModel,
    onDismiss: () -> Unit,
) {
    // The form values are remembered without keys. They reset only when the dialog leaves
    // composition.
    var name by remember { mutableStateOf("") }
    var desc by remember { mutableStateOf("") }
    // The selection is seeded once from initialTeamId, where null means personal. A later change
    // to initialTeamId does not move it.
    var selectedTeamId by remember { mutableStateOf(initialTeamId) }
    // Restricted access starts off. It is sent with every create call, whichever scope is
    // selected.
    var restrictedAccess by remember { mutableStateOf(false) }

    // Create passes the current form values to createCloudProject and closes the dialog only
    // through the callback the view model invokes. It is enabled once the name has any non-blank
    // character, so "   " keeps it disabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                viewModel.createCloudProject(
                    name,
                    desc,
                    selectedTeamId,
                    restrictedAccess,
                ) { onDismiss() }
            }, enabled = name.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0284C7))
            ) { Text("Create") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("☁️ New ${if (selectedTeamId != null) "Shared Team Project" else "Personal Cloud Project"}", fontSize = 17.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The name field drives both the Create button and the project name sent. Text is
                // sent untrimmed.
                OutlinedTextField(name, { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Project name") }, placeholder = { Text("My Project") }, singleLine = true)
                // The description is optional; an empty description is sent as it stands.
                OutlinedTextField(desc, { desc = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Description") }, singleLine = true)

                // Viewers cannot create projects in a team
                val editableTeams = viewModel.teams.filter { it.myRole != "viewer" }
                // The scope chooser appears only when the user holds a non-viewer role in at least
                // one team. Otherwise selectedTeamId keeps its initial value and cannot be changed
                // here.
                if (editableTeams.isNotEmpty()) {
                    Text("Project Scope:", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The personal option is offered only if the user's plan allows personal
                        // cloud projects, even when the dialog opened with a null team.
                        if (viewModel.currentUser.canCreatePersonalCloud) {
                            OutlinedButton(onClick = { selectedTeamId = null }, modifier = Modifier.fillMaxWidth(),
                                border = androidx.compose.foundation.BorderStroke(1.dp, if (selectedTeamId == null) Color(0xFF0284C7) else Color.Gray)
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                                    // The small circle works like a radio dot: it is filled with
                                    // the selection color when personal scope is chosen.
                                    Box(Modifier.size(16.dp).background(if (selectedTeamId == null) Color(0xFF0284C7) else Color.LightGray, CircleShape).border(1.dp, if (selectedTeamId == null) Color(0xFF0284C7) else Color.Gray, CircleShape))
                                    Spacer(Modifier.width(6.dp))
                                    Text("📝 Personal (Only You)", fontSize = 12.sp)
                                }
                            }
                        }
                        // Every team where the user is not a viewer gets an option. Tapping one
                        // stores that team's id as the selection.
                        editableTeams.forEach { t ->
                            OutlinedButton(onClick = { selectedTeamId = t.id }, modifier = Modifier.fillMaxWidth(),
                                border = androidx.compose.foundation.BorderStroke(1.dp, if (selectedTeamId == t.id) Color(0xFF0284C7) else Color.Gray)
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                                    Box(Modifier.size(16.dp).background(if (selectedTeamId == t.id) Color(0xFF0284C7) else Color.LightGray, CircleShape).border(1.dp, if (selectedTeamId == t.id) Color(0xFF0284C7) else Color.Gray, CircleShape))
                                    Spacer(Modifier.width(6.dp))
                                    Text("👥 Team: ${t.name}", fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }

                // The restriction checkbox appears only for a team scope. Switching back to
                // personal hides it but keeps its value.
                if (selectedTeamId != null) {
                    // Clicking the label row toggles the value too, so the box and its text both
                    // work as one control.
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { restrictedAccess = !restrictedAccess }) {
                        Checkbox(checked = restrictedAccess, onCheckedChange = { restrictedAccess = it })
                        Text("Restrict access to assigned members only (otherwise all team members can access)", fontSize = 11.sp)
                    }
                }
            }
        },
    )
}

// Small accessors that read and write the remembered form state used by
// the create-project dialog.

private fun getName(nameState: MutableState<String>): String = nameState.value

private fun setName(nameState: MutableState<String>, value: String) {
    nameState.value = value
}

private fun getDesc(descState: MutableState<String>): String = descState.value

private fun setDesc(descState: MutableState<String>, value: String) {
    descState.value = value
}

internal fun getSelectedTeamId(selectedTeamIdState: MutableState<Int?>): Int? = selectedTeamIdState.value

private fun setSelectedTeamId(selectedTeamIdState: MutableState<Int?>, value: Int?) {
    selectedTeamIdState.value = value
}

private fun getRestrictedAccess(restrictedAccessState: MutableState<Boolean>): Boolean = restrictedAccessState.value

private fun setRestrictedAccess(restrictedAccessState: MutableState<Boolean>, value: Boolean) {
    restrictedAccessState.value = value
}
