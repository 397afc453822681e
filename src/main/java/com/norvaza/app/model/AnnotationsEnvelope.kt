package com.norvaza.app.model

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Turns the annotations of all pages into the JSON kept in DrawingRecord.annotationsData, and
 * back: {"version":1,"pages":{"1":{"pins":[…],"texts":[…],"photos":[…],"shapes":[…]}}}, keyed by
 * the 1-based page number. Pages are written in page order, so a round trip gives the same text.
 */
object AnnotationsEnvelope {
    private const val VERSION = 1
    private val gson = GsonBuilder().serializeSpecialFloatingPointValues().disableHtmlEscaping().create()

    fun serialize(pages: Map<Int, PageAnnotations>): String {
        val pagesObj = JsonObject()
        pages.toSortedMap().forEach { (page, ann) -> pagesObj.add(page.toString(), gson.toJsonTree(ann)) }
        val root = JsonObject()
        root.addProperty("version", VERSION)
        root.add("pages", pagesObj)
        return gson.toJson(root)
    }

    /**
     * Null, blank or unreadable text gives an empty map; a page that can't be read is left out.
     */
    fun deserialize(json: String?): Map<Int, PageAnnotations> {
        if (json.isNullOrBlank()) return emptyMap()
        val root = runCatching { JsonParser.parseString(json) }.getOrNull()
            ?.takeIf { it.isJsonObject }?.asJsonObject ?: return emptyMap()
        val pagesObj = root.get("pages")?.takeIf { it.isJsonObject }?.asJsonObject ?: return emptyMap()
        val result = sortedMapOf<Int, PageAnnotations>()
        for ((key, value) in pagesObj.entrySet()) {
            val page = key.toIntOrNull() ?: continue
            val parsed = runCatching { gson.fromJson(value, PageAnnotations::class.java) }.getOrNull() ?: continue
            result[page] = clean(parsed)
        }
        return result
    }

    // Gson leaves a list null when its key is null and keeps null elements; both become empty.
    @Suppress("USELESS_ELVIS", "UNNECESSARY_SAFE_CALL")
    private fun clean(p: PageAnnotations): PageAnnotations = PageAnnotations(
        pins = (p.pins ?: emptyList()).filterNotNull().toMutableList(),
        texts = (p.texts ?: emptyList()).filterNotNull().toMutableList(),
        photos = (p.photos ?: emptyList()).filterNotNull().toMutableList(),
        shapes = (p.shapes ?: emptyList()).filterNotNull().toMutableList()
    )
}
