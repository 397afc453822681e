/*
 * Lists the drawing tools, each pairing an id string with a display label and an emoji icon.
 */
package com.norvaza.app.model

enum class DrawingTool(val id: String, val label: String, val iconEmoji: String) {
    SELECT("select", "Select", "🖱️"),
    PAN("pan", "Pan", "✋"),
    ERASER("eraser", "Eraser", "🧽"),
    BREAK("break", "Break", "⛓️‍💥"),
    PIN("pin", "Pin", "📍"),
    PEN("pen", "Pen", "✏️"),
    RULER("ruler", "Ruler", "📏"),
    LINE("line", "Line", "➖"),
    ARROW("arrow", "Arrow", "➡️"),
    /**
     * The label differs from the name here: RECT shows as "Square".
     */
    RECT("rect", "Square", "⬜"),
    CIRCLE("circle", "Circle", "⚪"),
    TRIANGLE("triangle", "Triangle", "🔺"),
    PHOTO("photo", "Photo", "📷"),
    TEXT("text", "Text", "🔠"),
    /**
     * The id "edit-text" does not follow the enum name.
     */
    EDIT_PDF_TEXT("edit-text", "Edit PDF Text", "✍️")
}
