package com.norvaza.app.ui

import com.norvaza.app.model.AnnotationsEnvelope
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.StorageSyncState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// One save at a time, in the order they were started, so an older save never lands after a newer one.
private val editorSaveMutex = Mutex()

/**
 * Writes the editor's pages and scale back to the drawing record: always to the phone, and for a
 * cloud drawing the user may edit also to the cloud (SYNCED_CLOUD on success, MODIFIED_OFFLINE when
 * the upload fails). A read-only drawing is never written.
 */
internal suspend fun DrawingsViewModel.saveEditorAnnotations(record: DrawingRecord, pages: Map<Int, PageAnnotations>, scaleRatio: Double?) {
    if (record.isReadOnlyOriginal) return
    editorSaveMutex.withLock {
        val annotationsJson = AnnotationsEnvelope.serialize(pages)
        val nowStr = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).format(Date())
        // The list's copy is the newest one (its sync state may have changed since the editor opened).
        val base = drawings.firstOrNull { it.localId == record.localId } ?: record
        var updated = base.copy(
            annotationsData = annotationsJson,
            scaleRatio = scaleRatio,
            updatedBy = currentUser.id,
            updatedByName = currentUser.name,
            updatedAt = nowStr
        )
        val toCloud = updated.isCloudBacked && updated.canEdit
        // The phone copy is written first, so the edit is kept even if the upload never finishes.
        if (toCloud) updated = updated.copy(syncState = StorageSyncState.MODIFIED_OFFLINE)
        localStore.upsertLocalDrawing(updated)
        replaceDrawingInList(updated)
        if (toCloud && cloudProvider.saveDrawingAnnotation(updated.id, annotationsJson, scaleRatio).isSuccess) {
            updated = updated.copy(syncState = StorageSyncState.SYNCED_CLOUD)
            localStore.upsertLocalDrawing(updated)
            replaceDrawingInList(updated)
        }
        // A 401 on the save ends the session: the screens follow, as after any other cloud call.
        if (signedInToCloud != cloudProvider.isSignedIn) refreshCloudWorkspaceNow(silent = true)
    }
}
