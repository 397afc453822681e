/*
 * Four fixed states; declaration order sets each one's ordinal.
 */
package com.norvaza.app.model

enum class StorageSyncState {
    LOCAL_ONLY,
    SYNCED_CLOUD,
    MODIFIED_OFFLINE,
    CLOUD_ONLY
}
