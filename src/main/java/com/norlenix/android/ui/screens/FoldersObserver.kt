/*
 * Collects the folder DAO's getAllFolders flow into the view model through a FoldersCollector,
 * suspending while that flow keeps running.
 */
package com.norlenix.android.ui.screens

import com.norlenix.android.data.local.NorleNixDatabase

internal class FoldersObserver(
    private val db: NorleNixDatabase,
    private val viewModel: VaultViewModel
) {
    suspend operator fun invoke() {
        db.folderDao().getAllFolders().collect(FoldersCollector(viewModel))
    }
}
