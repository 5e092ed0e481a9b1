/*
 * Puts each folder list that the flow emits straight into the view model's _folders state,
 * replacing the previous list.
 */
package com.norlenix.android.ui.screens

import com.norlenix.android.data.local.FolderEntity
import kotlinx.coroutines.flow.FlowCollector

internal class FoldersCollector(
    private val viewModel: VaultViewModel
) : FlowCollector<List<FolderEntity>> {
    override suspend fun emit(value: List<FolderEntity>) {
        viewModel._folders.value = value
    }
}
