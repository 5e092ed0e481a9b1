package com.norlenix.android.ui.screens

import com.norlenix.android.data.local.NorleNixDatabase
import kotlinx.coroutines.CoroutineScope

internal class OpenVaultFoldersCoroutine(
    private val db: NorleNixDatabase,
    private val viewModel: VaultViewModel
) {
    /**
     * Suspends while the folder flow keeps emitting, feeding each list to the view model.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        val allFolders = db.folderDao().getAllFolders()
        val collector = FoldersCollector(viewModel)
        allFolders.collect(collector)
    }
}
