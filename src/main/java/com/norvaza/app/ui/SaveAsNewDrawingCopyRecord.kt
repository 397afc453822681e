/*
 * Saves an already-rendered bitmap as a new PNG named by a timestamp key. The annotations for
 * every page are serialized into the new drawing record. The copy inherits its project from the
 * source drawing and takes the given name and scale ratio. The record is marked local-only and
 * stored with the local store before it is returned.
 */
package com.norvaza.app.ui

import android.graphics.Bitmap
import com.norvaza.app.model.AnnotationsEnvelope
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.PageAnnotations
import com.norvaza.app.model.StorageSyncState
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun DrawingsViewModel.saveAsNewDrawingCopyRecord(allPagesMap: Map<Int, PageAnnotations>, sourceDrawing: DrawingRecord, newName: String, scaleRatio: Double?, bakedBitmap: Bitmap): DrawingRecord {
        val localKey = "copy_${System.currentTimeMillis()}"
        val destFile = File(localStore.blueprintsDir, "$localKey.png")
        // The bitmap is not recycled here, so the caller still owns it and can keep using it after
        // the save.
        FileOutputStream(destFile).use { fos -> 
            bakedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos) 
        }
        // Every page's annotations travel in one serialized envelope, keyed by page number.
        val annotationsJson = AnnotationsEnvelope.serialize(allPagesMap)
        
        val nowStr = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).format(Date())
        // Local-only records get a negative id so they never clash with cloud ids
        return DrawingRecord(
            id = -(System.currentTimeMillis() % 1000000).toInt(),
            localId = localKey,
            projectId = sourceDrawing.projectId,
            projectName = sourceDrawing.projectName,
            name = newName,
            originalPath = destFile.name,
            scaleRatio = scaleRatio,
            annotationsData = annotationsJson,
            updatedBy = currentUser.id,
            updatedByName = currentUser.name,
            updatedAt = nowStr,
            localFilePath = destFile.absolutePath,
            syncState = StorageSyncState.LOCAL_ONLY
        ).also { newDrawing -> localStore.upsertLocalDrawing(newDrawing) }
    }
