/*
 * Draws the Register tab label inside a row, coloring it from a tab index held in Compose state so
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

private class RegisterTabLabel(private val authTab: MutableState<Int>) {
    @Composable
    fun RowScope.Content() {
        // Index 1 marks this tab selected with dark text; any other index, such as 0, leaves it
        // white.
        Text("Register", color = if (authTab.value == 1) HubBgDark else Color.White, fontSize = 12.sp, fontWeight = FontWeight.Black)
    }
}
