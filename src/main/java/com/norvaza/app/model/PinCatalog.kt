package com.norvaza.app.model

/**
 * Single source of truth for every pin icon. Each entry maps canonical type -> emoji ("icon").
 */
object PinCatalog {

    /** Category-grouped view of the pin types (insertion ordered). */
    val categories: List<PinCategory> = listOf(
        PinCategory(
            "📂 General / Site", listOf(
                "Standard Pin" to "📍",
                "General Note" to "📝",
                "Fix Needed" to "🔧",
                "Water Leak" to "💧"
            )
        ),
        PinCategory(
            "⚡ Electrical", listOf(
                "Ceiling Light" to "💡",
                "Power Socket" to "🔌",
                "Distribution Board" to "⚡",
                "Light Switch" to "🔘",
                "Isolator Switch" to "🎚️"
            )
        ),
        PinCategory(
            "📶 Data & Telecom", listOf(
                "Cabinet / Rack" to "🗄️",
                "Switch" to "🔀",
                "Router / Gateway" to "🌐",
                "Patch Panel" to "🎛️",
                "Wi-Fi Access Point" to "📶",
                "Data Outlet (RJ45)" to "🔗",
                "Coax Outlet" to "📺"
            )
        ),
        PinCategory(
            "🚨 Fire Alarm System", listOf(
                "Fire Alarm Panel" to "🚨",
                "Smoke Detector" to "🔥",
                "Heat Detector" to "🌡️",
                "Break Glass Call Point" to "🟩",
                "Sounder Strobe" to "🔊"
            )
        ),
        PinCategory(
            "🛡️ Security & Access Control", listOf(
                "CCTV Camera" to "📷",
                "Card Reader" to "🔑",
                "Push to Exit Button" to "🟢",
                "Magnetic Lock" to "🧲",
                "Motion Sensor" to "👁️",
                "Intercom Station" to "📞",
                "Intruder Keypad" to "🔢"
            )
        )
    )

    /** Flat canonical iconMap: all canonical type -> emoji entries, plus "Pin" -> 📍 default. Source of truth for resolution. */
    val iconMap: Map<String, String> = categories.flatMap { it.items }.toMap() + ("Pin" to "📍")

    /**
     * Resolves the icon for a pin type: exact key, then longest-key case-insensitive
     * prefix match, else 📍 generic. Returns the emoji string only.
     */
    fun resolveEmoji(typeOrBase: String): String {
        // Exact lookup is case-sensitive. On a miss, every key is tried as a case-insensitive
        // prefix, longest first, so when one key prefixes another the longer one wins. For
        // example, "Water Leak #3" gives 💧 and "ceiling light 2" gives 💡. Any type matching
        // nothing, including an empty string, falls back to the generic pin. The sort is repeated
        // on every call.
        return iconMap[typeOrBase]
            ?: iconMap.keys.sortedByDescending { it.length }
                .firstOrNull { typeOrBase.startsWith(it, ignoreCase = true) }
                ?.let { iconMap[it] }
            ?: "📍"
    }

}
