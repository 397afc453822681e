package com.norvaza.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvaza.app.model.CloudTeam

val HubBgDark = Color(0xFF0B1220)
/**
 * HubSurface is private to this file and is used only as the dialog container colour. The other
 * colours are top-level public values.
 */
private val HubSurface = Color(0xFF131E32)
val HubBorder = Color(0xFF24344D)
val HubAccent = Color(0xFF38BDF8)
val HubAmber = Color(0xFFF59E0B)
val HubEmerald = Color(0xFF10B981)
val HubMuted = Color(0xFF94A3B8)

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
    // All inputs are held at dialog level, so switching tabs keeps whatever was typed in the name,
    // email and password fields.
    var authTab by remember { mutableStateOf(0) } // 0: Sign In, 1: Register
    var nameInput by remember { mutableStateOf("") }
    var emailInput by remember { mutableStateOf("") }
    var passInput by remember { mutableStateOf("") }
    // This is seeded once from currentUser.name when the dialog is first composed. remember has no
    // key, so a later change to the user's name does not refresh this field.
    var localAuthorInput by remember { mutableStateOf(viewModel.currentUser.name) }
    var joinCodeInput by remember { mutableStateOf("") }
    var newTeamNameInput by remember { mutableStateOf("") }

    // A single colour set is built per composition and shared by every text field in both
    // branches, so all fields use the same dark container and accent border.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        focusedContainerColor = HubBgDark,
        unfocusedContainerColor = HubBgDark,
        cursorColor = HubAccent,
        focusedBorderColor = HubAccent,
        unfocusedBorderColor = HubBorder
    )

    // The only dialog button is "Close", which just calls onDismiss; every account and team action
    // is triggered from inside the body, and none of them closes the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Close", color = HubMuted) }
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Default.Cloud, contentDescription = null, tint = HubAccent)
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
                // The same isSignedInToCloud() check chooses the title text, so the heading and
                // the body always reflect the same sign-in state within one composition.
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
                        Button(
                            onClick = { authTab = 0 },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = if (authTab == 0) HubAccent else HubBgDark)
                        ) { Text("Sign In", color = if (authTab == 0) Color.White else HubMuted) }
                        Button(
                            onClick = { authTab = 1 },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = if (authTab == 1) HubEmerald else HubBgDark)
                        ) { Text("Register", color = if (authTab == 1) Color.White else HubMuted) }
                    }
                    // The name field is composed only on the Register tab. nameInput keeps its
                    // value while the field is hidden.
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
                    // The submit rule is: email not blank, password at least 6 characters, and on
                    // Register a trimmed name of at least 2 characters. For example, " A " trims
                    // to "A", length 1, so Register stays disabled. Sign In ignores the name
                    // entirely.
                    val isValid = emailInput.isNotBlank() && passInput.length >= 6 &&
                            (authTab == 0 || nameInput.trim().length >= 2)
                    Button(
                        onClick = {
                            if (authTab == 0) {
                                // Text left in nameInput from the Register tab does not affect
                                // sign-in, because only email and password are passed.
                                viewModel.loginCloudAccount(emailInput, passInput)
                            } else {
                                // The name, email and password are sent exactly as typed. The
                                // trimming above only affects the length check, not the value
                                // passed on.
                                viewModel.registerCloudAccount(nameInput, emailInput, passInput)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        enabled = isValid,
                        colors = ButtonDefaults.buttonColors(containerColor = if (authTab == 0) HubAccent else HubEmerald)
                    ) { Text(if (authTab == 0) "Sign In" else "Create Account", fontWeight = FontWeight.Bold) }
                    HorizontalDivider(color = HubBorder)
                    // The local display name editor appears only while signed out.
                    Text("Offline Display Name (local mode):", color = HubMuted, fontSize = 11.sp)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = localAuthorInput,
                            onValueChange = { localAuthorInput = it },
                            modifier = Modifier.weight(1f),
                            textStyle = TextStyle(color = Color.White, fontSize = 13.sp),
                            singleLine = true,
                            colors = fieldColors
                        )
                        // This button has no enabled condition, so blank or whitespace-only text
                        // is passed to updateAuthorName as typed.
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
                        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(user.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                // The email, role and plan are joined with " · " into one line.
                                // Empty values still leave their separators in place.
                                Text("${user.email} · ${user.role} · Plan: ${user.subscriptionTier}", color = HubMuted, fontSize = 11.sp)
                            }
                            // The empty callback means the dialog itself takes no step after
                            // sign-out. It stays open, and which branch shows next depends on what
                            // isSignedInToCloud() returns on the following composition.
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
                        // The count in this heading is the size of pendingInvites at composition
                        // time. The section is skipped entirely when the list is empty.
                        Text("📩 PENDING TEAM INVITES (${viewModel.pendingInvites.size})", color = HubAmber, fontSize = 11.sp, fontWeight = FontWeight.Black)
                        // One card is drawn per pending invite, in list order. The count in the
                        // heading above comes from the same list.
                        viewModel.pendingInvites.forEach { inv ->
                            Surface(
                                modifier = Modifier.fillMaxWidth().border(1.dp, Color(0x66F59E0B), RoundedCornerShape(10.dp)),
                                shape = RoundedCornerShape(10.dp),
                                color = Color(0xFF1F1A0D)
                            ) {
                                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text("Team invite: ${inv.teamName}", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                                        Text("Role: ${inv.role} · From: ${inv.actorName}", color = HubMuted, fontSize = 10.sp)
                                    }
                                    // The invite is identified by its token. The empty callback
                                    // leaves any change to the list entirely to the view model.
                                    Button(
                                        onClick = { viewModel.acceptTeamInvite(inv.token) { } },
                                        shape = RoundedCornerShape(6.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = HubEmerald)
                                    ) { Text("Accept", fontSize = 11.sp) }
                                }
                            }
                        }
                    }
                    // Teams roster view
                    Text("👥 YOUR TEAMS (${viewModel.teams.size})", color = HubAccent, fontSize = 11.sp, fontWeight = FontWeight.Black)
                    // The empty-state text is shown instead of the list when there are no teams.
                    // The heading above still shows "(0)".
                    if (viewModel.teams.isEmpty()) {
                        Text("Not in any team yet. Join one using an invite code below, or create your own team (Cloud Team tier).", color = HubMuted, fontSize = 11.sp)
                    } else {
                        // Tapping anywhere on a team card passes that CloudTeam to
                        // onOpenTeamManage. The arrow icon is decorative and has no handler of its
                        // own.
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
                                        // count is the number of entries in t.projects.
                                        Text("Role: ${t.myRole} · ${t.members.size}/${t.maxUsers} Users · ${t.projects.size} shared projects", color = HubMuted, fontSize = 10.sp)
                                    }
                                    Icon(Icons.Default.ArrowForward, contentDescription = null, tint = HubAccent)
                                }
                            }
                        }
                    }
                    HorizontalDivider(color = HubBorder)
                    Text("Join a Team with Invite Code:", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Every edit is uppercased, so joinCodeInput never holds lowercase
                        // letters. Surrounding spaces are kept.
                        OutlinedTextField(
                            value = joinCodeInput,
                            onValueChange = { joinCodeInput = it.uppercase() },
                            modifier = Modifier.weight(1f),
                            textStyle = TextStyle(color = Color.White, fontSize = 13.sp, fontFamily = FontFamily.Monospace),
                            placeholder = { Text("Invite code", color = HubMuted) },
                            singleLine = true,
                            colors = fieldColors
                        )
                        // Join is enabled once the trimmed code has at least 5 characters. The
                        // untrimmed value is what gets sent: "  AB12C " passes the check and is
                        // passed with its spaces. The field is cleared only when the view model
                        // invokes the callback.
                        Button(
                            onClick = { viewModel.joinTeamByCode(joinCodeInput) { joinCodeInput = "" } },
                            shape = RoundedCornerShape(8.dp),
                            enabled = joinCodeInput.trim().length >= 5,
                            colors = ButtonDefaults.buttonColors(containerColor = HubAccent)
                        ) { Text("Join") }
                    }
                    Text("Create a New Team:", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    // Without canCreateTeams, the name field and Create button are not composed at
                    // all, so createTeam cannot be reached from here.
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
                            // As with Join, the trimmed name must be at least 2 characters, but
                            // the raw text is passed. The field is cleared only through the
                            // callback.
                            Button(
                                onClick = { viewModel.createTeam(newTeamNameInput) { newTeamNameInput = "" } },
                                shape = RoundedCornerShape(8.dp),
                                enabled = newTeamNameInput.trim().length >= 2,
                                colors = ButtonDefaults.buttonColors(containerColor = HubAmber)
                            ) { Text("Create") }
                        }
                    } else {
                        Text(
                            "Creating a Team requires a BluePrint Cloud Team plan. Contact your administrator to activate Team tier on your account.",
                            color = HubMuted,
                            fontSize = 11.sp
                        )
                    }
                    // This passes null as the Int? argument of onOpenCreateCloudProject, rather
                    // than anything taken from a team. The button is composed only when
                    // canCreatePersonalCloud is true.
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
