package com.norlenix.android.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norlenix.android.data.local.FolderEntity
import com.norlenix.android.model.CustomFieldDef
import com.norlenix.android.model.Entry
import com.norlenix.android.ui.screens.AddEntryScreen
import com.norlenix.android.ui.screens.VaultViewModel
import com.norlenix.android.util.LocaleHelper
import com.google.gson.Gson

/**
 * Destination-scoped content for the Add/Edit Entry composable route.
 */
internal class AddEntryDestination(
    private val autoFillLogin: String?,
    private val autoFillPassword: String?,
    private val viewModel: VaultViewModel,
    private val navController: NavHostController,
    private val autoFillDomain: String?,
    private val autoFillHandled: MutableState<Boolean>,
    private val folders: State<List<FolderEntity>>
) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
            // The argument is the Entry's JSON, already decoded by Navigation. A missing argument
            // becomes an empty string, and Gson parses an empty string to null, so the screen opens
            // in add mode.
            val entryJson = backStackEntry.arguments?.getString("entryJson") ?: ""
            // Malformed JSON also yields null, so it opens a blank add form instead of crashing.
            val entry = try {
                Gson().fromJson(entryJson, Entry::class.java)
            } catch (e: Exception) { null }
            // Edit mode only when an Entry was parsed. The `entry!!` in onSave relies on this.
            val isEdit = entry != null

            // Autofill data is used only when both login and password are present, and only by the
            // first add screen: it sets the shared flag, so a later add form opens blank.
            val useAutoFill = remember(backStackEntry) { autoFillLogin != null && autoFillPassword != null && !autoFillHandled.value }
            if (useAutoFill) {
                autoFillHandled.value = true
            }

            // Keyed on edit mode and entry, so a new entry argument rebuilds the callback. Edits
            // keep the existing id; new entries go through addEntry.
            val onSave: (String, String, String, String, String, List<String>, String, Int, List<CustomFieldDef>, String, String) -> Unit =
                remember(isEdit, viewModel, entry, navController) {
                    { name, login, password, url, notes, tags, totpSecret, folderId, customFields, type, extraData ->
                        if (isEdit) viewModel.updateEntry(
                            id = entry!!.id, name = name, login = login, password = password,
                            url = url, notes = notes, tags = tags, type = type,
                            totpSecret = totpSecret, folderId = folderId, extraData = extraData,
                            customFields = customFields
                        )
                        else viewModel.addEntry(
                            name, login, password, url, notes, tags,
                            totpSecret, folderId, customFields, type, extraData
                        )
                        // Leaves the screen after handing the save to the view model.
                        navController.popBackStack()
                    }
                }

            val onBack: () -> Unit = remember(navController) {
                { navController.popBackStack() }
            }

            val onGeneratePassword: (Int, Boolean) -> String = remember(viewModel) {
                { length, symbols -> viewModel.generatePassword(length, symbols) }
            }

            // Fields from an existing entry win over autofill values. The autofill domain fills
            // both name and URL. Tags are shown comma-joined, absent folderId becomes 0, and a
            // blank folder name is looked up by folderId, else shows the localized no-folder label.
            AddEntryScreen(
                onSave = onSave,
                onBack = onBack,
                passwordGenerator = onGeneratePassword,
                initialName = entry?.name ?: (if (useAutoFill) autoFillDomain else null),
                initialLogin = entry?.login ?: (if (useAutoFill) autoFillLogin else null),
                initialPassword = entry?.password ?: (if (useAutoFill) autoFillPassword else null),
                initialUrl = entry?.url ?: (if (useAutoFill) autoFillDomain else null),
                folders = folders.value,
                initialEntryType = entry?.type,
                initialCardData = entry?.cardData,
                initialIdentityData = entry?.identityData,
                initialNoteData = entry?.noteData,
                initialNotes = entry?.notes ?: "",
                initialTags = entry?.tags?.joinToString(", ") ?: "",
                initialTotpSecret = entry?.totpSecret ?: "",
                initialFolderId = entry?.folderId ?: 0,
                initialFolderName = entry?.folderName?.takeIf { it.isNotBlank() }
                    ?: folders.value.find { it.id == entry?.folderId }?.name ?: LocaleHelper.t("add_no_folder"),
                initialCustomFields = entry?.customFields ?: emptyList()
            )
    }
}
