/*
 * Invoking it suspends while it collects allEntriesFlow into an EntriesCollector that shares this
 * view model and repository.
 */
package com.norlenix.android.ui.screens

import com.norlenix.android.data.VaultRepository

internal class EntriesObserver(
    private val viewModel: VaultViewModel,
    private val repository: VaultRepository
) {
    suspend operator fun invoke() {
        repository.allEntriesFlow.collect(EntriesCollector(viewModel, repository))
    }
}
