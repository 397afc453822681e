package com.norvaza.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvaza.app.model.CloudTeam

/**
 * Dialog for one team: it shows the invite code, lets non-viewers start a team project, lets
 * owners invite, re-role or remove members, and lists members and pending invites from the view
 * model's loaded details.
 */
@Composable
fun TeamManagementDialog(
    team: CloudTeam,
    viewModel: DrawingsViewModel,
    onDismiss: () -> Unit,
    onCreateTeamProject: (Int) -> Unit
) {
    val clipboard = LocalClipboardManager.current

    var inviteEmail by remember { mutableStateOf("") }
    // Starts as "editor" and keeps the last chosen role across invites while the dialog stays
    // composed.
    var inviteRole by remember { mutableStateOf("editor") }

    // Trigger team details load on open
    LaunchedEffect(team.id) {
        // Keyed on team.id, so this runs when the dialog first composes and again only if the id
        // changes; ordinary recompositions do not refetch.
        viewModel.loadTeamDetails(team.id)
    }

    val teamDetails = viewModel.activeTeamDetails
    // activeTeamDetails is shared view-model state and may still hold another team's details until
    // the load for this id arrives. Matching on id keeps another team's members, invites or code
    // out of this dialog; until then currentDetails is null.
    val currentDetails = if (teamDetails?.team?.id == team.id) teamDetails else null

    // Falls back to the code on the passed team until details for this id arrive. Once they do,
    // the loaded value wins, so a regenerated code shows up here when the loaded details carry it.
    val inviteCode = currentDetails?.team?.inviteCode ?: team.inviteCode
    val myRole = currentDetails?.team?.myRole ?: team.myRole
    // This check ignores case ("Owner" counts), while the role checks further down compare exact
    // lowercase strings.
    val isOwner = myRole.equals("owner", ignoreCase = true)

    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        focusedContainerColor = HubBgDark,
        unfocusedContainerColor = HubBgDark,
        focusedBorderColor = HubAccent,
        unfocusedBorderColor = HubBorder
    )

    // Both dismissal paths clear the shared details before calling onDismiss, so the next dialog
    // does not start from this team's data.
    AlertDialog(
        onDismissRequest = {
            viewModel.clearTeamDetails()
            onDismiss()
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Default.Group, contentDescription = null, tint = HubAmber)
                Column {
                    Text(
                        text = team.name,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        fontSize = 17.sp
                    )
                    // This reads the role from the passed team, not the loaded myRole used for the
                    // owner checks.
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
                            // An empty code is shown as "****" so the row keeps its height and
                            // layout.
                            Text(
                                text = inviteCode.ifEmpty { "****" },
                                color = HubAmber,
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 22.sp
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                // Copies the raw code, not the "****" placeholder, so an empty
                                // code puts an empty string on the clipboard.
                                IconButton(
                                    onClick = {
                                        clipboard.setText(AnnotatedString(inviteCode))
                                    },
                                    modifier = Modifier.size(32.dp)
                                ) {
                                    Icon(Icons.Default.ContentCopy, contentDescription = "Copy", tint = HubAccent, modifier = Modifier.size(16.dp))
                                }
                                // Regeneration is offered only when isOwner holds. The copy button
                                // stays available to every role.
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
                    // Hidden only for the exact lowercase "viewer" read from the passed team, not
                    // from the loaded details.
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
                    HorizontalDivider(color = HubBorder)
                    Text("Invite Member by Email:", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    
                    // The field keeps its text across recompositions through the remembered state
                    // above. It is shown only to owners.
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
                        // Enabled by any text containing "@". For example, "a@" passes; no other
                        // check is made on the address here.
                        Button(
                            onClick = {
                                viewModel.inviteTeamMember(team.id, inviteEmail, inviteRole) {
                                    // The typed address is cleared only inside the callback handed
                                    // to inviteTeamMember. It stays in the field until that
                                    // callback runs, so it can be edited and sent again.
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
                // Stays empty until details for this team id are present.
                val members = currentDetails?.members ?: emptyList()
                Text("MEMBERS (${members.size})", color = HubAccent, fontWeight = FontWeight.Black, fontSize = 11.sp)

                // An empty list covers both "not loaded yet" and "details belong to another team",
                // because either case leaves currentDetails null or without members.
                if (members.isEmpty()) {
                    Text("Loading team members...", color = HubMuted, fontSize = 12.sp)
                } else {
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
                                    Box(
                                        modifier = Modifier
                                            .size(28.dp)
                                            .clip(CircleShape)
                                            .background(if (m.role == "owner") HubAmber else HubAccent),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            text = m.email.take(2).uppercase(),
                                            color = Color.Black,
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                    Column {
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
                                    // Roles other than "owner" and "editor" fall into the else
                                    // branch and share the accent colour with "viewer".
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
                                        // The role toggles between two values: "editor" becomes
                                        // "viewer", and any other non-owner role, including one
                                        // this dialog does not name, becomes "editor". The empty
                                        // callback means the list shown changes only when
                                        // activeTeamDetails does.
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
                // The heading and list are left out entirely when there are no pending invites.
                if (pending.isNotEmpty()) {
                    Text("PENDING INVITES (${pending.size})", color = HubMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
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
                Text("Close", color = HubAccent, fontWeight = FontWeight.Bold)
            }
        },
        containerColor = HubSurface
    )
}

// Constants
private val HubBgDark = Color(0xFF0B1220)
/**
 * A palette private to this file, shared by every hub dialog element here.
 */
private val HubSurface = Color(0xFF131E32)
private val HubBorder = Color(0xFF24344D)
private val HubAccent = Color(0xFF38BDF8)
private val HubAmber = Color(0xFFF59E0B)
private val HubEmerald = Color(0xFF10B981)
private val HubMuted = Color(0xFF94A3B8)
