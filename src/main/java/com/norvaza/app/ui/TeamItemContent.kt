/*
 * Renders one team entry: the team's name, a summary line of role and counts, its invite code, and
 * a Manage button. The row keeps no state of its own; it only reads the team passed in, and the
 * button hands that same team back through the supplied callback, so the caller decides what
 * managing it does.
 */
package com.norvaza.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvaza.app.model.CloudTeam

internal class TeamItemContent(
    private val team: CloudTeam,
    private val onOpenTeamManage: (CloudTeam) -> Unit
) {
    @Composable
    fun Content() {
        Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the text column all width left after the button, so long names wrap
            // rather than squeezing the button.
            Column(Modifier.weight(1f)) {
                Text(team.name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // The role is uppercased for display; with role "admin", 3 members and 2 projects
                // the line reads "ADMIN • 3 member(s) • 2 project(s)".
                Text("${team.myRole.uppercase()} • ${team.memberCount} member(s) • ${team.projectCount} project(s)", color = HubMuted, fontSize = 11.sp)
                Text("Code: ${team.inviteCode}", color = HubAmber, fontSize = 11.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
            }
            // Each click passes the captured team to the callback; the fixed 32dp height and tight
            // padding keep the button compact beside the text.
            OutlinedButton(onClick = { onOpenTeamManage(team) }, border = BorderStroke(1.dp, HubBorder), modifier = Modifier.height(32.dp), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)) {
                Icon(Icons.Filled.Settings, contentDescription = null, tint = HubText, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(4.dp))
                Text("Manage", fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
