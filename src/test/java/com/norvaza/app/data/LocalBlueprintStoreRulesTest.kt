package com.norvaza.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.Project
import com.norvaza.app.model.StorageSyncState.CLOUD_ONLY
import com.norvaza.app.model.StorageSyncState.LOCAL_ONLY
import com.norvaza.app.model.StorageSyncState.MODIFIED_OFFLINE
import com.norvaza.app.model.StorageSyncState.SYNCED_CLOUD
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The folder and list rules the dashboard and the cloud refresh rest on. */
@RunWith(AndroidJUnit4::class)
class LocalBlueprintStoreRulesTest {
    private val store = LocalBlueprintStore(ApplicationProvider.getApplicationContext<Context>())

    private fun file(name: String) = File(store.blueprintsDir, name).apply { writeText("x") }.path

    @Test
    fun localFolderIdsAreNegativeAndUnique() {
        // Nothing local stored: folder -1 appears, id 0 is dropped, cloud projects stay.
        store.saveProjects(listOf(Project(0, "Zero"), Project(5, "Cloud")))
        assertEquals(listOf(-1, 5), store.getProjects().map { it.id })

        assertEquals(-2, store.createLocalProject("  ").id)
        assertEquals("Local Folder 3", store.createLocalProject("").name)
        store.deleteLocalProject(-2, deleteContainedDrawings = false)
        // Below the lowest id, not a count of folders: -3 is still there.
        assertEquals(-4, store.createLocalProject("Next").id)
        assertEquals(listOf(-1, 5, -3, -4), store.getProjects().map { it.id })
    }

    @Test
    fun deletingAFolderKeepsTheLastLocalOneAndMovesKeptDrawingsToALocalFolder() {
        store.saveProjects(listOf(Project(5, "Cloud"), Project(-1, "Home")))
        store.saveLocalDrawings(listOf(DrawingRecord(-3, "bp_a", -1, "Home", "A", localFilePath = file("a.png"))))
        store.deleteLocalProject(-1, deleteContainedDrawings = true)
        assertEquals(listOf(5, -1), store.getProjects().map { it.id })
        assertEquals(listOf("bp_a"), store.getLocalDrawings().map { it.localId })

        // The cloud project is listed first, yet kept drawings go to the remaining phone folder.
        store.createLocalProject("Yard")
        store.deleteLocalProject(-1, deleteContainedDrawings = false)
        val moved = store.getLocalDrawings().single()
        assertEquals(-2 to "Yard", moved.projectId to moved.projectName)
    }

    @Test
    fun cloudProjectsReplaceStoredOnesAfterTheLocalFolders() {
        store.saveProjects(listOf(Project(-1, "Home"), Project(5, "Gone"), Project(-2, "Yard")))
        val merged = store.mergeCloudAndLocalProjects(listOf(Project(6, "New")))
        assertEquals(listOf(-1, -2, 6), merged.map { it.id })
        assertEquals(merged, store.getProjects())
    }

    @Test
    fun cloudAndPhoneDrawingsMerge() {
        store.saveLocalDrawings(listOf(
            DrawingRecord(10, "bp_synced", 5, name = "Old", annotationsData = "old", localFilePath = file("s.pdf"), syncState = SYNCED_CLOUD),
            DrawingRecord(11, "bp_edited", 5, "P", "Edited", annotationsData = "mine", localFilePath = file("e.pdf"),
                syncState = MODIFIED_OFFLINE, baseCloudAnnotationsData = "base0"),
            DrawingRecord(13, "bp_deleted", 5, name = "Deleted in cloud", localFilePath = file("d.pdf"), syncState = SYNCED_CLOUD),
            DrawingRecord(-4, "bp_phone", -1, name = "Phone", localFilePath = file("p.pdf"), syncState = LOCAL_ONLY)
        ))
        val cloud = listOf(
            DrawingRecord(10, "x", 5, name = "Renamed", annotationsData = "new"),
            DrawingRecord(11, "x", 5, "P2", "Edited", annotationsData = "theirs", myRole = "viewer"),
            DrawingRecord(14, "x", 5, name = "Never downloaded", annotationsData = "c14")
        )
        val merged = store.mergeCloudAndLocalDrawings(cloud)

        assertEquals(listOf("bp_synced", "bp_edited", "cloud_14", "bp_phone"), merged.map { it.localId })
        val (synced, edited, remote) = merged
        // A synced phone copy takes the cloud's record, keeping its file.
        assertEquals(listOf("Renamed", "new", "new", SYNCED_CLOUD, file("s.pdf")),
            listOf(synced.name, synced.annotationsData, synced.baseCloudAnnotationsData, synced.syncState, synced.localFilePath))
        // Offline edits win; only the folder name and the role come from the cloud.
        assertEquals(listOf("mine", "base0", MODIFIED_OFFLINE, "P2", "viewer"),
            listOf(edited.annotationsData, edited.baseCloudAnnotationsData, edited.syncState, edited.projectName, edited.myRole))
        assertEquals(listOf(null, CLOUD_ONLY, "c14"), listOf(remote.localFilePath, remote.syncState, remote.baseCloudAnnotationsData))
        assertEquals(merged, store.getLocalDrawings())

        // The phone copy is freed: the next merge lists it as cloud only under a stable key.
        store.removeLocalCacheOnly(synced)
        assertEquals("cloud_10" to CLOUD_ONLY, store.mergeCloudAndLocalDrawings(cloud).first().let { it.localId to it.syncState })
    }
}
