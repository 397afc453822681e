package com.norvaza.app.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norvaza.app.model.PinAnnotation
import com.norvaza.app.model.Point2D
import com.norvaza.app.model.ShapeAnnotation
import com.norvaza.app.pdf.BlueprintPdfEngine
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** Every edit snapshots the page BEFORE it changes it; undo and redo step one edit. */
@RunWith(AndroidJUnit4::class)
class EditorUndoRedoTest {

    @Test
    fun undoAndRedoStepExactlyOneEditEachTheFirstIncluded() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val s = EditorSessionState(BlueprintPdfEngine(ctx, File(ctx.cacheDir, "blank.png")), "", emptyMap(), null, "Copy")
        fun edit(name: String) {
            s.pushUndoSnapshot()
            s.activePageAnnotations.pins.add(PinAnnotation(type = name))
        }
        fun pins() = s.activePageAnnotations.pins.map { it.type }

        edit("A")
        s.performUndo()
        assertEquals(emptyList<String>(), pins())
        s.performRedo()
        assertEquals(listOf("A"), pins())
        edit("B")
        s.performUndo()
        assertEquals(listOf("A"), pins())
        // What is saved (the page map) follows the restored page.
        assertEquals(s.activePageAnnotations, s.allPagesAnnotations[1])
        s.performRedo()
        assertEquals(listOf("A", "B"), pins())
        s.performUndo()
        edit("C")
        s.performRedo()
        assertEquals(listOf("A", "C"), pins())

        // A shape's points are moved in place (drag): the snapshot must not move with them.
        s.pushUndoSnapshot()
        s.activePageAnnotations.shapes.add(ShapeAnnotation("pen", points = mutableListOf(Point2D(1f, 1f))))
        s.pushUndoSnapshot()
        s.activePageAnnotations.shapes[0].points!![0].x = 50f
        s.performUndo()
        assertEquals(Point2D(1f, 1f), s.activePageAnnotations.shapes[0].points!![0])
    }
}
