/*
 * Three tiers, each pairing a lowercase code with a display label.
 */
package com.norvaza.app.model

enum class SubscriptionTier(val code: String, val label: String) {
    FREE_OFFLINE("free", "Offline Free"),
    PRO_CLOUD("pro", "Cloud Pro"),
    TEAM_CLOUD("team", "Cloud Team");

    companion object {
        /**
         * Case is ignored, so "PRO" gives PRO_CLOUD; null or any unknown code gives FREE_OFFLINE.
         */
        fun fromCode(code: String?): SubscriptionTier = when (code?.lowercase()) {
            "team" -> TEAM_CLOUD
            "pro" -> PRO_CLOUD
            else -> FREE_OFFLINE
        }
    }
}
