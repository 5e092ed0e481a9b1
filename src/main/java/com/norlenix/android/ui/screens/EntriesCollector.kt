package com.norlenix.android.ui.screens

import androidx.lifecycle.viewModelScope
import com.norlenix.android.data.VaultRepository
import com.norlenix.android.model.Entry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

internal class EntriesCollector(
    private val viewModel: VaultViewModel,
    private val repository: VaultRepository
) : FlowCollector<List<Entry>> {
    // Holds the running sync job across emissions so each emission can cancel the previous one.
    private var syncJob: Job? = null

    override suspend fun emit(value: List<Entry>) {
        viewModel._uiState.value = viewModel._uiState.value.copy(
            entries = value
        )
        // Reapplies the current search query to the newly emitted entries.
        viewModel.filterEntries(viewModel._uiState.value.searchQuery)
        viewModel.persistEncryptedSnapshot(repository)
        // Restart the background sync on every emission.
        syncJob?.cancel()
        // The sync runs in viewModelScope; perEntrySync only logs its failures.
        syncJob = viewModel.viewModelScope.launch {
            perEntrySync(viewModel, repository)
        }
        // Favicons are prefetched only once per view model.
        if (!viewModel.faviconsPrefetched) {
            // This flag is set before the launches, so a later emission skips prefetching even
            // while these are still running.
            viewModel.faviconsPrefetched = true
            // In viewModelScope, like the sync, so a lock (which cancels this collector) does not
            // stop the prefetch that runs only once.
            value.map { e ->
                viewModel.viewModelScope.launch(Dispatchers.IO) { fetchFavicon(e, viewModel) }
            }
        }
    }
}
