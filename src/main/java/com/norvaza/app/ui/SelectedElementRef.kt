package com.norvaza.app.ui

/**
 * Points at one element of the active page: type is "pin", "text", "photo" or "shape", index its
 * position in that list.
 */
data class SelectedElementRef(val type: String, val index: Int)
