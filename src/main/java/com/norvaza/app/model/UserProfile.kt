package com.norvaza.app.model

/**
 * The signed-in user. The plan is stored as planTier; tier, subscriptionTier, role and the two
 * permission checks are derived from it and are not stored.
 */
data class UserProfile(
    val id: Int,
    val name: String,
    val email: String = "",
    val planTier: SubscriptionTier = SubscriptionTier.FREE_OFFLINE,
    val isSuperAdmin: Boolean = false,
    val fromCache: Boolean = false
) {
    val tier: SubscriptionTier
        get() = planTier

    /** The plan's label, e.g. "Cloud Pro". */
    val subscriptionTier: String
        get() = planTier.label

    val role: String
        get() = if (isSuperAdmin) "Super Admin" else "Member"

    /** Only the Team plan (or a super admin) may create teams. */
    val canCreateTeams: Boolean
        get() = isSuperAdmin || planTier == SubscriptionTier.TEAM_CLOUD

    /** Either cloud plan (or a super admin) may create personal cloud projects. */
    val canCreatePersonalCloud: Boolean
        get() = isSuperAdmin || planTier == SubscriptionTier.PRO_CLOUD || planTier == SubscriptionTier.TEAM_CLOUD
}
