/*
 * Drives the dashboard for phone folders and drawings through the real screen. An ExternalResource
 * writes folders, drawings and PNG files into LocalBlueprintStore before MainActivity starts. Each
 * test taps nodes by text or content description. It then checks results in two places: the view
 * model's drawings, and a fresh LocalBlueprintStore read back from disk. Sheet names, folder moves
 * and file deletions are therefore checked both on screen and in storage.
 */
package com.norvaza.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvaza.app.data.LocalBlueprintStore
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.Project
import com.norvaza.app.model.StorageSyncState
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Dashboard jobs on phone folders, from the app's start, through the real screen. */
@RunWith(AndroidJUnit4::class)
class DashboardLocalJobsTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

    /** Before the activity starts: two phone folders, one cloud project, a drawing in each and one whose folder is gone. */
    private val seed = object : ExternalResource() {
        // The RuleChain puts this rule outside composeRule, so this runs before MainActivity is
        // launched and reads the store.
        override fun before() {
            // A phone has one Application per process; Robolectric makes one per test, while
            // AndroidViewModelFactory keeps the first in a static: drop it, or the view model gets a stale one.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            val store = LocalBlueprintStore(ctx)
            // Gives each seeded phone drawing a real 40×30 PNG in blueprintsDir. Deleting a
            // drawing can then be checked with File.exists.
            fun png(name: String) = File(store.blueprintsDir, name).also { f ->
                f.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            }.absolutePath
            // Here negative ids are phone folders and 7 is the cloud project Tower of team Crew.
            // Stray's project -9 matches no folder, so Stray is listed under Unsorted.
            store.saveProjects(listOf(Project(-1, "My Local Blueprints"), Project(-2, "Site B"), Project(7, "Tower", teamName = "Crew")))
            store.saveLocalDrawings(listOf(
                DrawingRecord(-11, "bp_ground", -1, "My Local Blueprints", "Ground Floor", "ground.png", updatedByName = "Alice", localFilePath = png("ground.png")),
                DrawingRecord(-12, "bp_base", -2, "Site B", "Basement", "base.png", updatedByName = "Carl", localFilePath = png("base.png")),
                DrawingRecord(21, "cloud_21", 7, "Tower", "Roof", "roof.pdf", updatedByName = "Bob", syncState = StorageSyncState.CLOUD_ONLY),
                DrawingRecord(-13, "bp_stray", -9, null, "Stray", "stray.png", localFilePath = png("stray.png"))
            ))
        }
    }
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(seed).around(composeRule)

    private val vm get() = composeRule.activity.viewModel

    /** Dashboard rows and dialog bodies scroll; a dialog's own buttons (scroll = false) don't. */
    private fun click(text: String, scroll: Boolean = true) =
        composeRule.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
    private fun shows(text: String) = composeRule.onNodeWithText(text).assertExists()

    private fun waitFor(what: String, cond: () -> Boolean) = composeRule.waitFor(what, condition = cond)

    private fun drawing(name: String) = vm.drawings.single { it.name == name }

    /**
     * Back goes through the activity's dispatcher, as a system back press would. waitForIdle lets
     * the UI settle before the next assert.
     */
    private fun pressBack() {
        composeRule.activity.onBackPressedDispatcher.onBackPressed()
        composeRule.waitForIdle()
    }

    @Test
    fun listsFoldersAndDrawingsWithSyncStateAndAuthor() {
        shows("📱 Local mode • Me")
        shows("📁 My Local Blueprints")
        shows("📁 Site B")
        shows("☁️ Tower")
        // Crew's count is 1, from Roof.
        shows("👥 Crew • 1 drawing(s)")
        shows("🖼️ Ground Floor")
        shows("📱 On phone • ✍️ Alice")
        shows("📄 Roof")
        shows("☁️ Cloud only • ✍️ Bob")
        shows("📦 Unsorted")
        shows("🖼️ Stray")
        // The loading overlay names what is being done.
        composeRule.runOnUiThread { vm.loadingMessage = "Importing blueprint..."; vm.isLoading = true }
        shows("Importing blueprint...")
    }

    @Test
    fun importsAPickedPdfIntoTheChosenFolder() {
        // PDFBox needs the Android context before it can build a document.
        PDFBoxResourceLoader.init(ctx)
        val pdf = File(ctx.cacheDir, "two_level-plan.pdf")
        PDDocument().use { doc -> repeat(2) { doc.addPage(PDPage()) }; doc.save(pdf) }
        // A content URI from the app's FileProvider, the kind a document picker hands back.
        val uri = FileProvider.getUriForFile(ctx, "com.norvaza.app.fileprovider", pdf)

        click("📥 Import File")
        click("Site B")
        click("📂 Choose File", scroll = false)
        // Robolectric records the started picker, and the test answers it with RESULT_OK and the
        // URI, as a user choosing the file would.
        val shadow = shadowOf(composeRule.activity)
        val picker = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))

        // The name comes from the file name: "two_level-plan.pdf" becomes "two level plan", with
        // "_" and "-" turned into spaces and ".pdf" dropped.
        waitFor("the import") { vm.drawings.any { it.name == "two level plan" } }
        val record = drawing("two level plan")
        assertEquals(-2, record.projectId)
        // The PDF is copied in full, and the record in memory equals the one stored on disk.
        assertEquals(pdf.length(), File(record.localFilePath!!).length())
        assertEquals(record, LocalBlueprintStore(ctx).getLocalDrawings().single { it.localId == record.localId })
        shows("✅ Imported two level plan")
        click("📄 two level plan")
        waitFor("the editor") { vm.activeEditingDrawing != null }
        // The editor's page counter shows 2 pages for the two-page PDF.
        shows("1 / 2")
    }

    @Test
    fun newBlankSheetOpensAtOnceAndBackClosesIt() {
        // Creating a sheet opens the editor at once. After back, the sheet stays in Site B with
        // its file on the phone.
        click("📄 New Blank Sheet")
        composeRule.onNodeWithText("Sheet name").performTextInput("Level 3 grid")
        click("Site B")
        click("Create Sheet", scroll = false)
        composeRule.waitForIdle()
        assertEquals("Level 3 grid", vm.activeEditingDrawing?.name)
        composeRule.onNodeWithContentDescription("Drawing canvas").assertExists()
        pressBack()
        assertNull(vm.activeEditingDrawing)
        shows("🖼️ Level 3 grid")
        assertEquals(-2, drawing("Level 3 grid").projectId)
        assertTrue(File(drawing("Level 3 grid").localFilePath!!).exists())
    }

    @Test
    fun createsRenamesAndDeletesLocalFolders() {
        click("📁 New Folder")
        composeRule.onNodeWithText("Folder name").performTextInput("Archive")
        click("Create Folder", scroll = false)
        shows("📁 Archive")

        // A rename reaches the folder name its drawings carry.
        click("📁 Site B")
        click("✏️ Rename Folder")
        composeRule.onNodeWithText("Folder name").performTextReplacement("Site C")
        click("Save Folder Name", scroll = false)
        shows("📁 Site C")
        // A rename also rewrites projectName in each drawing record of that folder on disk.
        assertEquals("Site C", LocalBlueprintStore(ctx).getLocalDrawings().single { it.name == "Basement" }.projectName)

        // Kept drawings move to a remaining phone folder.
        click("📁 Site C")
        click("🗑️ Delete Folder")
        click("Keep Drawings")
        composeRule.onNodeWithText("📁 Site C").assertDoesNotExist()
        // Basement moves to -1, the only phone folder left that was there from the start.
        assertEquals(-1, drawing("Basement").projectId)

        // Deleted with their folder: records and files go.
        val files = vm.drawings.filter { it.projectId == -1 }.map { File(it.localFilePath!!) }
        click("📁 My Local Blueprints")
        click("🗑️ Delete Folder")
        click("Delete Drawings Too")
        assertTrue(vm.drawings.none { it.name == "Ground Floor" || it.name == "Basement" })
        assertTrue(files.size == 2 && files.none { it.exists() })
        // Deleting phone folders never removes the cloud project Tower.
        assertEquals(setOf("Archive", "Tower"), LocalBlueprintStore(ctx).getProjects().map { it.name }.toSet())

        // The last phone folder stays; the banner says so and can be dismissed.
        click("📁 Archive")
        click("🗑️ Delete Folder")
        click("Keep Drawings")
        shows("📁 Archive")
        shows("⚠️ The last local folder can't be deleted")
        click("✕")
        composeRule.onNodeWithText("⚠️ The last local folder can't be deleted").assertDoesNotExist()
    }

    @Test
    fun renamesMovesAndDeletesADrawing() {
        composeRule.onNodeWithContentDescription("Actions for Basement").performScrollTo().performClick()
        click("✏️ Rename Drawing")
        composeRule.onNodeWithText("Drawing name").performTextReplacement("Cellar")
        click("Save Drawing Name", scroll = false)
        shows("🖼️ Cellar")

        composeRule.onNodeWithContentDescription("Actions for Cellar").performScrollTo().performClick()
        click("📂 Move to Folder")
        click("My Local Blueprints")
        composeRule.waitForIdle()
        // The record is found by localId "bp_base", which the rename and the move leave unchanged.
        val moved = LocalBlueprintStore(ctx).getLocalDrawings().single { it.localId == "bp_base" }
        assertEquals(Triple("Cellar", -1, "My Local Blueprints"), Triple(moved.name, moved.projectId, moved.projectName))
        assertEquals(moved, drawing("Cellar"))

        composeRule.onNodeWithContentDescription("Actions for Cellar").performScrollTo().performClick()
        click("🗑️ Delete Drawing")
        click("Yes, Delete", scroll = false)
        shows("🗑️ Deleted Cellar")
        composeRule.onNodeWithText("🖼️ Cellar").assertDoesNotExist()
        assertFalse(File(moved.localFilePath!!).exists())
        assertTrue(LocalBlueprintStore(ctx).getLocalDrawings().none { it.localId == "bp_base" })

        // A cloud drawing can't be renamed: no cloud call does it, and the next refresh would undo it.
        composeRule.onNodeWithContentDescription("Actions for Roof").performScrollTo().performClick()
        composeRule.onNodeWithText("✏️ Rename Drawing").assertDoesNotExist()
    }

    @Test
    fun tapOpensADrawingAndBackClosesIt() {
        // A tap opens the editor on that drawing's canvas, and back returns to the dashboard.
        click("🖼️ Ground Floor")
        composeRule.waitForIdle()
        assertEquals("bp_ground", vm.activeEditingDrawing?.localId)
        composeRule.onNodeWithContentDescription("Drawing canvas").assertExists()
        pressBack()
        assertNull(vm.activeEditingDrawing)
        shows("📁 My Local Blueprints")
    }
}
