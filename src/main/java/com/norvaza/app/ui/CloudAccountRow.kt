/*
 * Shows a signed-in cloud account as one row: name, email and a plan line on the left, with
 * refresh and sign-out buttons on the right. It holds no state; it reads the given profile and
 * hands both button taps to the view model, which decides what they do.
 */
package com.norvaza.app.ui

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
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvaza.app.model.SubscriptionTier
import com.norvaza.app.model.UserProfile

@Composable
internal fun CloudAccountRow(
    profile: UserProfile,
    model: DrawingsViewModel,
) {
    Row(
        modifier = Modifier
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // Weighted, so this column gets only the width left after the right-hand buttons are
        // measured, and a long name or email cannot push the buttons out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(profile.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(profile.email, color = HubMuted, fontSize = 11.sp)
            Spacer(Modifier.height(4.dp))
            // Plan label colour follows the subscription tier
            val color = when (profile.tier) {
                // The when has no else branch, so a new tier value will not compile until it gets
                // a colour here.
                SubscriptionTier.TEAM_CLOUD -> HubAmber
                SubscriptionTier.PRO_CLOUD -> HubAccent
                SubscriptionTier.FREE_OFFLINE -> HubMuted
            }
            // The tier label is upper-cased and an admin marker is appended, so a label "Pro"
            // reads "PLAN: PRO • ADMIN" for a super admin and "PLAN: PRO" otherwise.
            Text(
                text = "PLAN: ${profile.tier.label.uppercase()}${if (profile.isSuperAdmin) " • ADMIN" else ""}",
                color = color,
                fontSize = 10.sp,
                fontWeight = FontWeight.Black,
            )
        }
        // End alignment lines the narrower refresh icon up with the right edge of the sign-out
        // button.
        Column(horizontalAlignment = Alignment.End) {
            IconButton(
                onClick = { model.refreshCloudWorkspaceNow(false) },
                modifier = Modifier.size(32.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = "Sync / Refresh",
                    tint = HubMuted,
                    modifier = Modifier.size(16.dp),
                )
            }
            TextButton(
                onClick = { model.logoutCloudAccount() },
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
            ) {
                // No content description, because the "Sign Out" text in the same button already
                // labels it for accessibility.
                Icon(Icons.Default.ExitToApp, contentDescription = null, tint = Color(0xFFFF5555), modifier = Modifier.size(12.dp))
                Spacer(Modifier.width(4.dp))
                Text("Sign Out", fontSize = 10.sp, color = Color(0xFFFF5555), fontWeight = FontWeight.Bold)
            }
        }
    }
}
