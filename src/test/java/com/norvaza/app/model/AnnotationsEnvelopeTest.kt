/*
 * Checks that AnnotationsEnvelope turns a page-number-to-annotations map into JSON text and back
 * without change, and that text it cannot read yields an empty map instead of an error. The first
 * test round-trips pages holding every annotation kind and compares the map, its page order and
 * the re-serialized text. The second feeds malformed and partly valid JSON into deserialize.
 */
package com.norvaza.app.model

import org.junit.Assert.assertEquals
import org.junit.Test

/** The envelope that DrawingRecord.annotationsData holds: every kind, several pages, and what can't be read. */
class AnnotationsEnvelopeTest {

    @Test
    fun everyKindOnSeveralPagesComesBackIdentical() {
        // Page 3 is put in first. The values cover negative and fractional points, a null
        // background, and text with a newline, quotes, a non-ASCII letter and markup characters,
        // so escaping is exercised.
        val pages = mapOf(
            3 to PageAnnotations(
                shapes = mutableListOf(
                    ShapeAnnotation("polygon", points = mutableListOf(Point2D(1f, 2f), Point2D(3.5f, -4f)), fill = true, userId = 9),
                    ShapeAnnotation("triangle", 5f, 6f, 70f, 80f, orientation = "90", rotation = 12.5f, lineWidth = 8f)
                )
            ),
            1 to PageAnnotations(
                pins = mutableListOf(PinAnnotation(10f, 20f, "Pin", "Pin 3", "#007aff", 45f, 1.5f, userId = 7)),
                texts = mutableListOf(
                    TextAnnotation(30f, 40f, "Line 1\n\"Ω\" <b>&", fontSize = 24, layout = "column", bgColor = null),
                    TextAnnotation(1f, 2f, "PANTRY", hasBorder = true, bgColor = "transparent", isPdfReplacement = true, origWidth = 88f, origRotation = 90, rotation = 180)
                ),
                photos = mutableListOf(PhotoAnnotation(50f, 60f, "Crack", "/data/p.jpg", "https://x/p.jpg", 90f, 2f, userId = 7))
            )
        )
        val json = AnnotationsEnvelope.serialize(pages)
        val back = AnnotationsEnvelope.deserialize(json)
        assertEquals(pages, back)
        // Although page 3 was added first, page 1 comes back first, both in the parsed map and in
        // the text checked below.
        assertEquals(listOf(1, 3), back.keys.toList())
        // Serializing the parsed map again gives the same text, so equal input always yields
        // identical output.
        assertEquals(json, AnnotationsEnvelope.serialize(back))
        // User ids are written under the snake_case key "user_id".
        assertEquals(true, json.startsWith("{\"version\":1,\"pages\":{\"1\":") && json.contains("\"user_id\":7"))
    }

    @Test
    fun unreadableTextGivesNoAnnotationsAndMissingListsAreEmpty() {
        // None of these has a "pages" object: null, blank, not JSON, a JSON array, no pages key,
        // pages as an array. The bad input is the assertion message, so a failure names it.
        for (bad in listOf(null, "", "  ", "not json {", "[1,2]", "{\"version\":1}", "{\"pages\":[]}")) {
            assertEquals(bad, emptyMap<Int, PageAnnotations>(), AnnotationsEnvelope.deserialize(bad))
        }
        // Key "x" is not a number, page "4" is not an object, "pins" is null and one text entry is
        // null.
        val partial = "{\"pages\":{\"x\":{},\"2\":{\"pins\":null,\"texts\":[null,{\"text\":\"A\"}]},\"4\":\"junk\"}}"
        // Only page 2 survives, with no pins and one text. Fields missing from the JSON take the
        // constructor defaults.
        assertEquals(mapOf(2 to PageAnnotations(texts = mutableListOf(TextAnnotation(text = "A")))), AnnotationsEnvelope.deserialize(partial))
    }
}
