/*
 * Draws a blank grid sheet into a 2400 by 1700 white bitmap and writes it as a PNG into the local
 * blueprints folder. The PNG's name comes from a timestamp key, which also becomes the record's
 * local id. It then builds a local-only drawing record for the given project, credits it to the
 * current user, and stores it with the local store before returning it.
 */
package com.norvaza.app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.norvaza.app.model.DrawingRecord
import com.norvaza.app.model.Project
import com.norvaza.app.model.StorageSyncState
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun DrawingsViewModel.createBlankGridRecord(targetProject: Project, cleanName: String): DrawingRecord {
        val width = 2400
        val height = 1700
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        
        val minorGrid = Paint().apply { color = Color.argb(255, 226, 232, 240); strokeWidth = 1.5f }
        val majorGrid = Paint().apply { color = Color.argb(255, 186, 210, 235); strokeWidth = 2.5f }
        val borderPaint = Paint().apply { color = Color.argb(255, 30, 58, 138); strokeWidth = 5.0f; style = Paint.Style.STROKE }
        
        val margin = 70f
        val step = 50f
        // Every fourth grid line is drawn with the major paint
        var x = margin
        var col = 0
        // Vertical lines run at x = 70, 120, … 2320, which is 46 lines; columns 0, 4, … 44 use the
        // major paint.
        while (x <= width - margin) {
            canvas.drawLine(x, margin, x, height - margin, if (col % 4 == 0) majorGrid else minorGrid)
            x += step
            col += 1
        }
        var y = margin
        var row = 0
        // Horizontal lines run at y = 70, 120, … 1620, which is 32 lines, so neither loop reaches
        // the far margin at 2330 or 1630.
        while (y <= height - margin) {
            canvas.drawLine(margin, y, width - margin, y, if (row % 4 == 0) majorGrid else minorGrid)
            y += step
            row += 1
        }
        // The border is drawn last, so it lies on top of the grid ends and closes the gap the
        // loops leave at the far edges.
        canvas.drawRect(margin, margin, width - margin, height - margin, borderPaint)

        // This one key is used for both the PNG file name and the record's localId.
        val localKey = "sheet_${System.currentTimeMillis()}"
        val destFile = File(localStore.blueprintsDir, "$localKey.png")
        FileOutputStream(destFile).use { out ->
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        // The bitmap is recycled only after compress has written it out; it must not be used past
        // this point.
        bmp.recycle()

        // The timestamp is kept to the minute and always uses UK locale digits and format.
        val nowStr = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).format(Date())
        // Local-only records get a negative id so they never clash with cloud ids
        return DrawingRecord(
            id = -(System.currentTimeMillis() % 1000000).toInt(),
            localId = localKey,
            projectId = targetProject.id,
            projectName = targetProject.name,
            name = cleanName,
            originalPath = destFile.name,
            updatedBy = currentUser.id,
            updatedByName = currentUser.name,
            updatedAt = nowStr,
            localFilePath = destFile.absolutePath,
            syncState = StorageSyncState.LOCAL_ONLY
        ).also { newDrawing ->
            localStore.upsertLocalDrawing(newDrawing)
        }
    }
