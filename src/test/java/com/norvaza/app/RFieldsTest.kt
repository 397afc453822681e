/*
 * Walks every nested class of R by reflection and, for each static int field, checks that
 * Robolectric's resources give that id the field's name and the nested class's simple name as its
 * type.
 */
package com.norvaza.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The hand-made R.java must name, for each id, the resource that aapt gave that id. */
@RunWith(RobolectricTestRunner::class)
class RFieldsTest {
    @Test
    fun everyFieldNamesItsResource() {
        val resources = ApplicationProvider.getApplicationContext<Context>().resources
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                val id = field.getInt(null)
                // Dots in resource entry names are compared as underscores, as in the field names.
                assertEquals(field.name, resources.getResourceEntryName(id).replace('.', '_'))
                assertEquals(type.simpleName, resources.getResourceTypeName(id))
            }
        }
    }
}
