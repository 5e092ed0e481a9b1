package com.norlenix.android.ui.screens

import com.norlenix.android.model.Entry

/** Screen state the view model exposes; every field has a default, so VaultUiState() is the locked start. */
data class VaultUiState(
    val isUnlocked: Boolean = false,
    val isLoading: Boolean = false,
    val needsSetup: Boolean = false,
    val errorMessage: String? = null,
    val entries: List<Entry> = emptyList(),
    val searchQuery: String = "",
    val requireBiometric: Boolean = false,
    val biometricAvailable: Boolean = false,
)
