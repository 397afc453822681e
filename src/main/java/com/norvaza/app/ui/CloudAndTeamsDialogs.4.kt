package com.norvaza.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Dialog for creating a new cloud project, either personal or shared with one of the user's teams.
 */
@Composable
fun CreateCloudProjectDialog(
    initialTeamId: Int?,
    viewModel: DrawingsViewModel,
    onDismiss: () -> Unit,
) {
    var name by remember { mutableStateOf("") }
    var desc by remember { mutableStateOf("") }
    // Seeded from initialTeamId only on first composition, so later changes to initialTeamId do
    // not reset the choice. A null value means a personal project, and the title and confirm call
    // both read it.
    var selectedTeamId by remember { mutableStateOf(initialTeamId) }
    var restrictedAccess by remember { mutableStateOf(false) }

    // The dialog does not close on click. onDismiss is handed to createCloudProject as its
    // completion callback, so it closes only when the view model invokes it. Create stays disabled
    // while the name is empty or whitespace-only, but the name is sent untrimmed.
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
                OutlinedTextField(name, { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Project name") }, placeholder = { Text("My Project") }, singleLine = true)
                OutlinedTextField(desc, { desc = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Description") }, singleLine = true)

                // Viewers cannot create projects in a team
                val editableTeams = viewModel.teams.filter { it.myRole != "viewer" }
                // With no non-viewer teams the scope picker is hidden, so selectedTeamId keeps its
                // initial value.
                if (editableTeams.isNotEmpty()) {
                    Text("Project Scope:", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The personal option appears only when the user may create personal cloud
                        // projects. Otherwise only team rows can be chosen.
                        if (viewModel.currentUser.canCreatePersonalCloud) {
                            OutlinedButton(onClick = { selectedTeamId = null }, modifier = Modifier.fillMaxWidth(),
                                border = androidx.compose.foundation.BorderStroke(1.dp, if (selectedTeamId == null) Color(0xFF0284C7) else Color.Gray)
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                                    // This is a radio-style marker: it is filled and outlined in
                                    // the accent colour only for the current selection.
                                    Box(Modifier.size(16.dp).background(if (selectedTeamId == null) Color(0xFF0284C7) else Color.LightGray, CircleShape).border(1.dp, if (selectedTeamId == null) Color(0xFF0284C7) else Color.Gray, CircleShape))
                                    Spacer(Modifier.width(6.dp))
                                    Text("📝 Personal (Only You)", fontSize = 12.sp)
                                }
                            }
                        }
                        // Each team row sets the selection to that team's id, so exactly one scope
                        // is highlighted at a time.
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

                if (selectedTeamId != null) {
                    // Tapping the label row toggles the flag too, not just the checkbox itself.
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { restrictedAccess = !restrictedAccess }) {
                        Checkbox(checked = restrictedAccess, onCheckedChange = { restrictedAccess = it })
                        Text("Restrict access to assigned members only (otherwise all team members can access)", fontSize = 11.sp)
                    }
                }
            }
        },
    )
}
