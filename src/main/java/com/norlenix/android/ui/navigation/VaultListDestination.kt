/*
 * Renders the vault list route: the caller supplies State holders for the filtered entries,
 * folders, selected folder id and sort mode, and invoke reads their current values into
 * MainScreen. User actions go back either to VaultViewModel (search, lock, folder choice, sort) or
 * to NavHostController (detail, add, settings).
 */
package com.norlenix.android.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.norlenix.android.data.local.FolderEntity
import com.norlenix.android.model.Entry
import com.norlenix.android.ui.screens.MainScreen
import com.norlenix.android.ui.screens.SortMode
import com.norlenix.android.ui.screens.VaultViewModel

internal class VaultListDestination(
    private val viewModel: VaultViewModel,
    private val navController: NavHostController,
    private val filteredEntries: State<List<Entry>>,
    private val folders: State<List<FolderEntity>>,
    private val selectedFolderId: State<Int>,
    private val sortMode: State<SortMode>,
) {

    @Composable
    operator fun invoke() {
        // Reading each State's value during composition subscribes this call to it, so any new
        // value recomposes the list.
        val entries = filteredEntries.value
        val onSearch = remember(viewModel) { { query: String -> viewModel.updateSearch(query) } }
        val onEntryTap = remember(viewModel, navController) {
            { selectedEntry: Entry ->
                viewModel.updateSearch("")
                navController.navigate(Routes.detail(selectedEntry))
            }
        }
        val onAdd = remember(navController) { { navController.navigate(Routes.ADD) } }
        val onLock = remember(viewModel) { { viewModel.lock() } }
        val onSettings = remember(navController) { { navController.navigate(Routes.SETTINGS) } }
        MainScreen(
            entries = entries,
            onSearch = onSearch,
            onEntryClick = onEntryTap,
            onAdd = onAdd,
            onLock = onLock,
            onSettings = onSettings,
            folders = folders.value,
            selectedFolderId = selectedFolderId.value,
            onSelectFolder = remember(viewModel) { { folderId: Int -> viewModel.selectFolder(folderId) } },
            sortMode = sortMode.value,
            onSortChange = remember(viewModel) { { mode: SortMode -> viewModel.setSortMode(mode) } },
        )
    }
}
