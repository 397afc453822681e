/*
 * Renders the auth heading from a tab index held in Compose state, so the text recomposes whenever
 * that index changes.
 */
package com.norvaza.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private class AuthTabTitle(private val authTab: MutableState<Int>) {
    @Composable
    fun Content() {
        // Only index 0 shows the sign-in text; every other value shows the account-creation text.
        Text(if (authTab.value == 0) "Sign In to BluePrint Cloud" else "Create Account", color = HubBgDark, fontSize = 13.sp, fontWeight = FontWeight.Black)
    }
}
