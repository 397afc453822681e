package com.norvaza.app.model

/**
 * The annotations of one page.
 */
data class PageAnnotations(
    val pins: MutableList<PinAnnotation> = mutableListOf(),
    val texts: MutableList<TextAnnotation> = mutableListOf(),
    val photos: MutableList<PhotoAnnotation> = mutableListOf(),
    val shapes: MutableList<ShapeAnnotation> = mutableListOf()
) {
    /**
     * Copies the lists, every element and every point, since elements and points are changed in
     * place.
     */
    fun deepCopy(): PageAnnotations = PageAnnotations(
        pins = pins.map { it.copy() }.toMutableList(),
        texts = texts.map { it.copy() }.toMutableList(),
        photos = photos.map { it.copy() }.toMutableList(),
        shapes = shapes.map { sh ->
            sh.copy(points = sh.points?.map { it.copy() }?.toMutableList())
        }.toMutableList()
    )
}
