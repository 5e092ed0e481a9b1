package com.norlenix.android.ui.screens

import androidx.lifecycle.viewModelScope
import com.norlenix.android.data.VaultRepository
import com.norlenix.android.model.Entry
import com.norlenix.android.util.LocaleHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class OpenVaultEntriesCollector(
    private val viewModel: VaultViewModel,
    private val repository: VaultRepository,
    private val syncJob: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope
) : FlowCollector<List<Entry>> {
    override suspend fun emit(value: List<Entry>) {
        viewModel._uiState.value = viewModel._uiState.value.copy(
            allEntries = value
        )
        // Reapplies the current search query to the newly emitted entries.
        viewModel.filterEntries(viewModel._uiState.value.searchQuery)
        viewModel.persistEncryptedSnapshot(repository)
        // Restart the background sync on every emission.
        syncJob.element?.cancel()
        // The sync runs in viewModelScope. A failure only sets syncError, and success leaves the
        // UI state unchanged.
        syncJob.element = viewModel.viewModelScope.launch {
            repository.syncAll().onFailure { err ->
                viewModel._uiState.value = viewModel._uiState.value.copy(
                    syncError = err.message ?: LocaleHelper.tSync("toast_sync_failed")
                )
            }
        }
        // Favicons are prefetched only once per view model.
        if (!viewModel.faviconsPrefetched) {
            // This flag is set before the launches, so a later emission skips prefetching even
            // while these are still running.
            viewModel.faviconsPrefetched = true
            value.map { e ->
                scope.launch(Dispatchers.IO) { viewModel.prefetchEntryFaviconUrl(e) }
            }
        }
    }
}
