package com.norvaza.app.model

/**
 * The mode applied to a multi-selection; [next] cycles Move -> Resize -> Rotate -> Move.
 */
enum class SelectionManipMode(val label: String, val iconEmoji: String) {
    MOVE("Move", "✋"),
    RESIZE("Resize", "⤡"),
    ROTATE("Rotate", "🔄");

    /**
     * The when is exhaustive, so adding a constant requires a branch here.
     */
    fun next(): SelectionManipMode = when (this) {
        MOVE -> RESIZE
        RESIZE -> ROTATE
        ROTATE -> MOVE
    }
}
