/*
 * Draws the Sign In tab label inside a row, coloring it from a tab index held in Compose state so
 * it recomposes on a tab switch.
 */
package com.norvaza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private class SignInTabLabel(private val authTab: MutableState<Int>) {
    @Composable
    fun RowScope.Content() {
        // Index 0 marks this tab selected with dark text; any other index, such as 1, leaves it
        // white.
        Text("Sign In", color = if (authTab.value == 0) HubBgDark else Color.White, fontSize = 12.sp, fontWeight = FontWeight.Black)
    }
}
