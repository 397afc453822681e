/*
 * Shows one team invite as a row, with the team name and who sent it on the left and Accept and
 * Reject buttons on the right. The class keeps the invite and view model, and calling an instance
 * draws the row. Each button passes the invite's id to respondToInvite, with accept true or false.
 */
package com.norvaza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvaza.app.model.TeamInvite

/**
 * Instances are called like a composable function through invoke, so they must be invoked from
 * inside another composable.
 */
internal class InviteRowContent(
    private val invite: TeamInvite,
    private val viewModel: DrawingsViewModel
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) gives the text column the width left over after the button row is
            // measured, so the buttons keep their size when the team name is long.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = invite.teamName,
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // uppercase() uses the invariant locale, so a role of "editor" is shown as "Role:
                // EDITOR".
                Text(
                    text = "By ${invite.invitedByName} • Role: ${
                        invite.role.uppercase()
                    }",
                    color = Color(0xFFFDE68A),
                    fontSize = 11.sp
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The fixed 30dp height and small content padding keep the button compact inside
                // the row.
                Button(
                    onClick = { viewModel.respondToInvite(invite.id, accept = true) },
                    modifier = Modifier.height(30.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = HubEmerald),
                    contentPadding = PaddingValues(10.dp, 4.dp)
                ) {
                    Text("Accept", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
                // This sends the same invite id as Accept, but with accept = false. Without a
                // container colour, only the red label is shown.
                TextButton(
                    onClick = { viewModel.respondToInvite(invite.id, accept = false) },
                    modifier = Modifier.height(30.dp),
                    contentPadding = PaddingValues(6.dp, 0.dp)
                ) {
                    Text("Reject", color = Color(0xFFEF4444), fontSize = 11.sp)
                }
            }
        }
    }
}
