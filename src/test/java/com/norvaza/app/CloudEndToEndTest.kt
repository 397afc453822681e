/*
 * Runs two end-to-end flows through MainActivity, with the `cloud` rule as the server. Tests seed
 * and change that server through register, setPlan and update, and cut it off with stop. The UI is
 * driven by tapping nodes found by text or content description. Some steps call the view model
 * directly, and the signIn and signOut helpers do this too. Each helper waits on view model state,
 * so the next step sees the account and workspace that a sign-in loads.
 */
package com.norvaza.app

import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.PinAnnotation
import com.norvaza.app.model.StorageSyncState
import com.norvaza.app.model.TextAnnotation
import com.norvaza.app.ui.saveEditorAnnotations
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The cloud account, teams and projects, and the cloud side of the drawing actions, from the app's start against the cloud stand-in. */
@RunWith(AndroidJUnit4::class)
class CloudEndToEndTest {
    /**
     * Order 0 makes `cloud` the outer rule. It is running before MainActivity launches, and it
     * outlives the activity.
     */
    @get:Rule(order = 0)
    val cloud = CloudStandIn()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads the view model of the activity that is running at that moment.
     */
    private val vm get() = rule.activity.viewModel

    /**
     * Scrolls the node into view first. Pass scroll = false for nodes outside a scrolling list,
     * such as the hub's Close button.
     */
    private fun tap(text: String, scroll: Boolean = true) =
        rule.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()

    private fun refresh() = rule.onNodeWithContentDescription("Sync / Refresh").performScrollTo().performClick()

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)

    /**
     * Returns false rather than failing when nothing matches. This lets it sit inside
     * assertTrue(!shows(...)) and inside waits.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun waitShows(text: String) = rule.waitFor(text) { shows(text) }

    /**
     * The sign-in counts as done only once the email matches, the cloud is connected and loading
     * has ended. Later reads of teams, projects and drawings therefore see the loaded workspace.
     */
    private fun signIn(email: String) {
        vm.loginCloudAccount(email, "secret1")
        rule.waitFor("$email signed in") { vm.currentUser.email == email && vm.isCloudConnected && !vm.isLoading }
    }

    /**
     * Sign-out counts as done once the session is gone and the current user's email is blank.
     */
    private fun signOut() {
        vm.logoutCloudAccount()
        rule.waitFor("signed out") { !vm.isSignedInToCloud() && vm.currentUser.email == "" }
    }

    @Test
    fun accountPlanGateAndOfflineRefresh() {
        tap("☁️ Cloud")
        tap("Register")
        type("Full Name", "Ann Lee")
        type("Email", "ann@x.io")
        type("Password", "secret1")
        tap("Create Account")
        waitShows("BluePrint Cloud & Teams")
        // A free account: the hub names the plan and refuses a team and a personal cloud project.
        assertTrue(shows("ann@x.io · Member · Plan: Offline Free"))
        assertTrue(shows("Creating a Team requires a BluePrint Cloud Team plan."))
        // A free plan shows neither the personal cloud project button nor the team name field.
        assertTrue(!shows("Create Personal Cloud Project") && !shows("Team name"))
        tap("Close", scroll = false)
        assertTrue(shows("PLAN: OFFLINE FREE"))

        tap("Sign Out")
        rule.waitFor("signed out") { !vm.isSignedInToCloud() }
        tap("☁️ Cloud")
        type("Email", "ann@x.io")
        type("Password", "secret1")
        // More than one node reads "Sign In", so the clickable filter and onLast pick the last
        // clickable one.
        rule.onAllNodes(hasText("Sign In") and hasClickAction()).onLast().performClick()
        rule.waitFor("signed in") { vm.isSignedInToCloud() && vm.isCloudConnected }
        tap("Close", scroll = false)
        refresh()
        waitShows("Synced 0 cloud project(s) & 0 blueprint(s)")
        assertTrue(shows("Ann Lee") && shows("PLAN: OFFLINE FREE"))

        // With the server stopped, refresh falls back to phone storage. The user stays signed in,
        // and the name is marked offline.
        cloud.stop()
        refresh()
        waitShows("Cloud offline — working from local device storage")
        assertTrue(shows("☁️ Ann Lee (offline)") && vm.isSignedInToCloud())
    }

    @Test
    fun teamSharesProjectDrawingAndAnnotations() {
        cloud.register("Ann", "ann@x.io")
        cloud.register("Bob", "bob@x.io")
        cloud.register("Cara", "cara@x.io")
        signIn("ann@x.io")
        // The plan is changed on the server after sign-in, so the app only sees it after a
        // refresh.
        cloud.setPlan("ann@x.io", "team")
        refresh()
        waitShows("PLAN: CLOUD TEAM")

        // Ann creates a team in the hub, invites Bob, renews the code and adds a team project.
        tap("☁️ Cloud")
        type("Team name", "Crew")
        tap("Create")
        rule.waitFor("team") { vm.teams.any { it.name == "Crew" } }
        // The hub shows members against the user limit that the server keeps for the team.
        cloud.update("UPDATE teams SET max_users = ? WHERE name = ?", "12", "Crew")
        vm.refreshCloudWorkspaceNow(silent = true)
        waitShows("Role: owner · 1/12 Users")
        tap("Close", scroll = false)
        tap("Manage")
        waitShows("MEMBERS (1)")
        type("colleague@email.com", "bob@x.io")
        tap("Invite")
        waitShows("• bob@x.io (EDITOR)")
        // The code is read before Regenerate, so the wait below can tell when it has changed.
        val oldCode = vm.activeTeamDetails!!.team.inviteCode
        rule.onNodeWithContentDescription("Regenerate").performScrollTo().performClick()
        rule.waitFor("new code") { vm.activeTeamDetails!!.team.inviteCode != oldCode }
        val code = vm.activeTeamDetails!!.team.inviteCode
        waitShows(code)
        tap("New Project in Crew")
        type("Project name", "Site A")
        tap("Create", scroll = false)
        rule.waitFor("project") { vm.projects.any { it.name == "Site A" } }
        val site = vm.projects.first { it.name == "Site A" }
        assertEquals(vm.teams.single().id, site.teamId)

        // A PDF imported into the team project is uploaded; then its phone copy is removed.
        val pdf = File(rule.activity.cacheDir, "plan.pdf")
        PDDocument().use { it.addPage(PDPage()); it.save(pdf) }
        vm.importDrawing(Uri.fromFile(pdf), site, "Plan A")
        // Because the import targets a team project, the drawing is uploaded and reaches
        // SYNCED_CLOUD.
        rule.waitFor("upload") { vm.drawings.any { it.name == "Plan A" && it.syncState == StorageSyncState.SYNCED_CLOUD } }
        rule.onNodeWithContentDescription("Actions for Plan A").performScrollTo().performClick()
        tap("📲 Remove Phone Copy")
        rule.waitFor("cloud only") { vm.drawings.single { it.name == "Plan A" }.syncState == StorageSyncState.CLOUD_ONLY }
        tap("Sign Out")
        rule.waitFor("Ann signed out") { !vm.isSignedInToCloud() }

        // Cara joins by the new code.
        signIn("cara@x.io")
        tap("☁️ Cloud")
        // The new code is typed in lower case, and the step still expects Cara to join Crew.
        type("Invite code", code.lowercase())
        tap("Join")
        rule.waitFor("Cara in team") { vm.teams.any { it.name == "Crew" } }
        tap("Close", scroll = false)
        signOut()

        // Bob accepts the invite, opens the cloud-only drawing (downloaded first) and annotates it.
        signIn("bob@x.io")
        waitShows("📩 TEAM INVITES (1)")
        tap("Accept")
        rule.waitFor("Bob sees Plan A") { vm.drawings.any { it.name == "Plan A" && it.syncState == StorageSyncState.CLOUD_ONLY } }
        tap("📄 Plan A")
        rule.waitFor("editor") { vm.activeEditingDrawing != null && !vm.isLoading }
        val opened = vm.activeEditingDrawing!!
        // Opening a CLOUD_ONLY drawing downloads it first. The record becomes SYNCED_CLOUD, and
        // the phone file is exactly as long as the PDF Ann uploaded.
        assertTrue(opened.syncState == StorageSyncState.SYNCED_CLOUD && File(opened.localFilePath!!).length() == pdf.length())
        // The save is called directly rather than through the editor UI. runBlocking is needed
        // because it suspends. Bob is an editor, so the upload goes through and the state stays
        // SYNCED_CLOUD.
        runBlocking { vm.saveEditorAnnotations(opened, mapOf(1 to PageAnnotations(pins = mutableListOf(PinAnnotation(type = "Bob pin")))), null) }
        assertEquals(StorageSyncState.SYNCED_CLOUD, vm.drawings.single { it.name == "Plan A" }.syncState)
        vm.closeDrawingEditor()
        signOut()

        // Ann sees Bob's pin, re-roles and removes Cara, and adds her own note.
        signIn("ann@x.io")
        val mine = vm.drawings.single { it.name == "Plan A" }
        // Ann's list, loaded at sign-in, already carries Bob's pin in the annotation JSON.
        assertTrue(mine.annotationsData!!.contains("Bob pin"))
        assertTrue(shows("✍️ Bob"))
        tap("Manage")
        waitShows("MEMBERS (3)")
        val teamId = vm.teams.single().id
        val caraId = vm.activeTeamDetails!!.members.single { it.email == "cara@x.io" }.userId
        // The role change and the removal go through the view model. Each result is checked in
        // activeTeamDetails and on screen.
        vm.updateTeamMemberRole(teamId, caraId, "viewer")
        rule.waitFor("Cara viewer") { vm.activeTeamDetails!!.members.single { it.userId == caraId }.role == "viewer" }
        waitShows("VIEWER")
        vm.removeTeamMember(teamId, caraId)
        waitShows("MEMBERS (2)")
        tap("Close", scroll = false)
        // A save replaces the drawing's whole annotation data, so Bob's pin is passed again
        // alongside Ann's note.
        val pages = mapOf(1 to PageAnnotations(pins = mutableListOf(PinAnnotation(type = "Bob pin")), texts = mutableListOf(TextAnnotation(text = "Ann note"))))
        runBlocking { vm.saveEditorAnnotations(mine, pages, null) }
        signOut()

        signIn("bob@x.io")
        // Bob's list, loaded at his sign-in, holds Ann's note, and the author line now names Ann.
        assertTrue(vm.drawings.single { it.name == "Plan A" }.annotationsData!!.contains("Ann note"))
        assertTrue(shows("✍️ Ann"))
    }
}
