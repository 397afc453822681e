package com.norvaza.app.ui

import androidx.compose.runtime.MutableState

// Small accessors that read and write the remembered form state used by
// the create-project dialog.

private fun getName(nameState: MutableState<String>): String = nameState.value

/**
 * Assigning value on a Compose MutableState triggers recomposition of every composable that read
 * it, so the dialog redraws with the new text.
 */
private fun setName(nameState: MutableState<String>, value: String) {
    nameState.value = value
}

private fun getDesc(descState: MutableState<String>): String = descState.value

private fun setDesc(descState: MutableState<String>, value: String) {
    descState.value = value
}

internal fun getSelectedTeamId(selectedTeamIdState: MutableState<Int?>): Int? = selectedTeamIdState.value

/**
 * Null is stored as given, and nothing here checks that the id names an existing team.
 */
private fun setSelectedTeamId(selectedTeamIdState: MutableState<Int?>, value: Int?) {
    selectedTeamIdState.value = value
}

private fun getRestrictedAccess(restrictedAccessState: MutableState<Boolean>): Boolean = restrictedAccessState.value

private fun setRestrictedAccess(restrictedAccessState: MutableState<Boolean>, value: Boolean) {
    restrictedAccessState.value = value
}
