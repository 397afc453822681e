package com.norvaza.app.ui

import androidx.compose.runtime.MutableState

// Read and write accessors for the state values used by the cloud account and teams dialog.

internal var MutableState<Int>.authTab: Int
    get() = this.value
    set(value) { this.value = value }

/**
 * Each name only reads or writes the receiver's own value, so any MutableState<String> answers to
 * all six. Setting goes through value, so Compose readers of that state recompose.
 */
private var MutableState<String>.nameInput: String
    get() = this.value
    set(value) { this.value = value }

private var MutableState<String>.emailInput: String
    get() = this.value
    set(value) { this.value = value }

private var MutableState<String>.passInput: String
    get() = this.value
    set(value) { this.value = value }

private var MutableState<String>.localAuthorInput: String
    get() = this.value
    set(value) { this.value = value }

private var MutableState<String>.joinCodeInput: String
    get() = this.value
    set(value) { this.value = value }

private var MutableState<String>.newTeamNameInput: String
    get() = this.value
    set(value) { this.value = value }
