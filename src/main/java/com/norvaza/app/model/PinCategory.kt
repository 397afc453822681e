package com.norvaza.app.model

/** Named group of pin types, each paired with its emoji. */
data class PinCategory(val categoryName: String, val items: List<Pair<String, String>>)
