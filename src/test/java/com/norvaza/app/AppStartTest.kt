/*
 * Launches MainActivity, waits for the first screen to settle, and prints the cloud base URL and
 * every text on screen. It then asserts that the dashboard title is present.
 */
package com.norvaza.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Starts the app as README "Start" runs it (optionally with -Dnorvaza.cloud.baseUrl=...) and
 * prints every text of the first screen.
 */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstScreenIsTheDashboard() {
        rule.waitForIdle()
        println("Cloud base URL: ${rule.activity.viewModel.cloudProvider.cloudBaseUrl}")
        // An empty substring matches every node that has text. The unmerged tree prints each Text
        // node on its own line instead of joined into its parent.
        rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .forEach { node -> node.config[SemanticsProperties.Text].forEach { println("  $it") } }
        rule.onNodeWithText("📐 BluePrint").assertExists()
    }
}
