/*
 * Renders the detail route: the selected Entry is rebuilt from the JSON string in the back-stack
 * arguments and passed, with its id, to DetailScreen along with callbacks for going back, opening
 * the edit route for an entry and deleting one.
 */
package com.norlenix.android.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norlenix.android.model.Entry
import com.norlenix.android.ui.screens.DetailScreen
import com.norlenix.android.ui.screens.VaultViewModel
import com.google.gson.Gson

internal class DetailDestination(
    private val viewModel: VaultViewModel,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // The argument holds the Entry's JSON, already decoded by Navigation.
        val json = backStackEntry.arguments?.getString("entryJson").orEmpty()
        val selected = Gson().fromJson(json, Entry::class.java)!!
        // Each callback is remembered against the objects it captures, so DetailScreen gets the
        // same lambda instance across recompositions until those objects change.
        val onBack = remember<() -> Unit>(navController) { { navController.popBackStack() } }
        val onEdit = remember(navController) { { entryToEdit: Entry -> navController.navigate(Routes.addEdit(entryToEdit)) } }
        val onDelete = remember<(Entry) -> Unit>(viewModel, navController) {
            { entryToDelete: Entry ->
                viewModel.deleteEntry(entryToDelete.id)
                // The entry is deleted through the view model by id first, then this screen is
                // popped off the back stack.
                navController.popBackStack()
            }
        }
        DetailScreen(
            entry = selected,
            entryId = selected.id,
            viewModel = viewModel,
            onBack = onBack,
            onEdit = onEdit,
            onDelete = onDelete,
        )
    }
}
