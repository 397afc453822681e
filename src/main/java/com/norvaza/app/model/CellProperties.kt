package com.norvaza.app.model

/**
 * 块格属性（背景色、文字色、方框等）
 */
data class CellProperties(
    var bgColor: String = "#ffffff",
    var textColor: String = "#0000cc",
    var hasBorder: Boolean = true,
    var borderColor: String = "#0000cc",
    var borderWidth: Float = 3f,
    // 方框位置
    var boxLeft: Float = -8f,
    var boxRight: Float = 80f,
    var boxTop: Float = -18f,
    var boxBottom: Float = 5f
)
