/*
 * Renders the vault's main screen: a top bar with search, sort, lock and settings actions, an add
 * button, and a column holding an optional search field, a stats row, folder filter chips and the
 * entry list. MainScreen keeps only UI toggles and the typed query. Entries, folders, the selected
 * folder and the sort mode come from the caller, and every change goes back out through callbacks,
 * so filtering and sorting happen in the caller. NorleNixMainTopBar keeps no state: it draws the
 * sort menu from the flag MainScreen passes down and reports clicks back so MainScreen can flip
 * that flag.
 */
package com.norlenix.android.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norlenix.android.data.local.FolderEntity
import com.norlenix.android.model.Entry
import com.norlenix.android.ui.theme.ArkAcid
import com.norlenix.android.ui.theme.ArkInk
import com.norlenix.android.ui.theme.BgDeep
import com.norlenix.android.ui.theme.BgMain
import com.norlenix.android.ui.theme.GlassBorder
import com.norlenix.android.ui.theme.SurfaceCard
import com.norlenix.android.ui.theme.TextBright
import com.norlenix.android.ui.theme.TextDim
import com.norlenix.android.ui.theme.TextPrimary
import com.norlenix.android.ui.components.EmptyStateView
import com.norlenix.android.ui.components.VaultStatsRow
import com.norlenix.android.util.LocaleHelper

// ─────────────────────────────────────
// Main Vault Screen
// ─────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    entries: List<Entry>,
    onSearch: (String) -> Unit,
    onEntryClick: (Entry) -> Unit,
    onAdd: () -> Unit,
    onLock: () -> Unit,
    onSettings: () -> Unit,
    folders: List<FolderEntity> = emptyList(),
    selectedFolderId: Int = 0,
    onSelectFolder: (Int) -> Unit = {},
    sortMode: SortMode = SortMode.NAME_ASC,
    onSortChange: (SortMode) -> Unit = {}
) {
    // The query is kept here as well as sent through onSearch, because the empty state below reads
    // it to choose between no-results text and first-use text. It survives hiding the search
    // field.
    var searchQuery by remember { mutableStateOf("") }
    // Toggled by the top bar's search icon. While true, the stats row and folder chips are hidden.
    var showSearch by remember { mutableStateOf(false) }
    // Owned here, not in the top bar, so that choosing a sort mode can also close the menu.
    var showSortMenu by remember { mutableStateOf(false) }

    // Counts entries whose strength label is exactly "weak" or "very-weak"; any other label,
    // including null, is not counted. For example, labels weak, strong and very-weak give 2.
    val weakCount = entries.count { it.strength == "weak" || it.strength == "very-weak" }

    // The subtitle joins the count of the list as passed in with a localized word, so after
    // filtering it shows the filtered size. For example, 12 entries gives "12 " followed by the
    // translated text.
    Scaffold(
        topBar = {
            NorleNixMainTopBar(
                title = "norleNix",
                subtitle = "${entries.size} ${LocaleHelper.t("main_passwords_count")}",
                onLock = onLock,
                onSettings = onSettings,
                onSearch = { showSearch = !showSearch },
                onSort = { showSortMenu = !showSortMenu },
                showSortMenu = showSortMenu,
                sortMode = sortMode,
                onSortChange = {
                    onSortChange(it)
                    showSortMenu = false
                },
                onDismissSort = { showSortMenu = false }
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = onAdd,
                shape = RoundedCornerShape(16.dp),
                containerColor = ArkAcid,
                contentColor = ArkInk,
                elevation = FloatingActionButtonDefaults.elevation(
                    defaultElevation = 8.dp
                )
            ) {
                Icon(Icons.Filled.Add, null)
                Text(LocaleHelper.t("main_add"), modifier = Modifier.padding(start = 8.dp))
            }
        },
        containerColor = BgMain
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // ── Search field (animated) ──
            AnimatedVisibility(visible = showSearch) {
                // Each keystroke updates the local query and calls onSearch with the full new
                // text, so the caller filters on every change rather than on submit.
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it; onSearch(it) },
                    placeholder = { Text(LocaleHelper.t("main_search_placeholder")) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = ArkAcid,
                        unfocusedBorderColor = GlassBorder,
                        focusedTextColor = TextPrimary,
                        unfocusedTextColor = TextPrimary,
                        cursorColor = ArkAcid,
                    ),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }

            // ── Stats row ──
            if (!showSearch && entries.isNotEmpty()) {
                // Shown only when search is closed and there is at least one entry. Both counts
                // come from the list as passed, so they reflect the current folder and query.
                Spacer(Modifier.height(4.dp))
                VaultStatsRow(total = entries.size, weak = weakCount)
                Spacer(Modifier.height(12.dp))
            }

            // ── Folder chips ──
            if (folders.isNotEmpty() && !showSearch) {
                // Horizontal scroll lets any number of folders fit in one row. The row appears
                // only when folders exist and search is closed.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()).fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Folder id 0 stands for all folders here. It is also the default
                    // selectedFolderId, so this chip is selected until another folder is picked.
                    FilterChip(
                        selected = selectedFolderId == 0,
                        onClick = { onSelectFolder(0) },
                        label = { Text(LocaleHelper.t("main_all_folders")) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = ArkAcid.copy(alpha = 0.2f),
                            selectedLabelColor = ArkAcid,
                        ),
                    )
                    // A chip is selected when its id equals selectedFolderId. For example,
                    // selectedFolderId 3 highlights the folder with id 3, and the all chip shows
                    // as unselected.
                    folders.forEach { folder ->
                        FilterChip(
                            selected = selectedFolderId == folder.id,
                            onClick = { onSelectFolder(folder.id) },
                            label = { Text(folder.name) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = ArkAcid.copy(alpha = 0.2f),
                                selectedLabelColor = ArkAcid,
                            ),
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
            }

            // ── Entry list ──
            if (entries.isEmpty()) {
                // If the query is non-empty, the empty list means nothing matched: it shows the
                // no-results and try-different texts with no action. If the query is empty, it
                // shows first-use texts and an add-password action wired to onAdd. Both actionText
                // and onAction use the same test, so they are set together or are both null.
                EmptyStateView(
                    icon = Icons.Filled.Lock,
                    title = if (searchQuery.isNotEmpty()) LocaleHelper.t("main_no_results") else LocaleHelper.t("main_start_safely"),
                    subtitle = if (searchQuery.isNotEmpty()) LocaleHelper.t("main_try_different") else LocaleHelper.t("main_add_first"),
                    actionText = if (searchQuery.isEmpty()) LocaleHelper.t("main_add_password") else null,
                    onAction = if (searchQuery.isEmpty()) onAdd else null
                )
            } else {
                // The 88dp bottom padding lets the last entry scroll clear of the floating add
                // button.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 0.dp),
                    contentPadding = PaddingValues(bottom = 88.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keys by entry id, so item identity holds when the caller re-sorts or
                    // filters. Compose requires these keys to be unique, and a repeated id throws
                    // at layout.
                    items(entries, key = { it.id }) { entry ->
                        EntryListItem(entry = entry, onClick = { onEntryClick(entry) })
                    }
                }
            }
        }
    }
}

// ── Top bar ──
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NorleNixMainTopBar(
    title: String,
    subtitle: String,
    onLock: () -> Unit,
    onSettings: () -> Unit,
    folders: List<FolderEntity> = emptyList(),
    selectedFolderId: Int = 0,
    onSelectFolder: (Int) -> Unit = {},
    onSearch: () -> Unit,
    onSort: () -> Unit = {},
    showSortMenu: Boolean = false,
    sortMode: SortMode = SortMode.NAME_ASC,
    onSortChange: (SortMode) -> Unit = {},
    onDismissSort: () -> Unit = {}
) {
    // Every action calls back to the caller and changes nothing here. The folders,
    // selectedFolderId and onSelectFolder parameters are not read in this body.
    TopAppBar(
        title = {
            Column {
                Text(title, fontWeight = FontWeight.Bold, color = TextBright, style = MaterialTheme.typography.titleLarge)
                Text(subtitle, color = TextDim, style = MaterialTheme.typography.bodySmall)
            }
        },
        actions = {
            IconButton(onClick = onSearch) { Icon(Icons.Filled.Search, LocaleHelper.t("main_search"), tint = TextPrimary) }
            Box {
                // The Box anchors the dropdown to the sort button so the menu opens beneath it.
                IconButton(onClick = onSort) { Icon(Icons.AutoMirrored.Filled.Sort, LocaleHelper.t("main_sort"), tint = TextPrimary) }
                // Visibility is driven only by showSortMenu. A tap outside calls onDismissSort,
                // which MainScreen uses to set the flag false.
                DropdownMenu(expanded = showSortMenu, onDismissRequest = onDismissSort, modifier = Modifier.padding(horizontal = 8.dp).width(220.dp), shape = RoundedCornerShape(16.dp), containerColor = SurfaceCard) {
                    // Lists every SortMode constant in declaration order, labelled by its raw enum
                    // name rather than a localized string. The active mode is tinted ArkAcid. A
                    // click only reports the mode, and MainScreen's wrapper forwards it and closes
                    // the menu.
                    SortMode.entries.forEach { mode ->
                        DropdownMenuItem(
                            text = { Text(mode.name, color = if (mode == sortMode) ArkAcid else TextPrimary) },
                            onClick = { onSortChange(mode) }
                        )
                    }
                }
            }
            IconButton(onClick = onLock) { Icon(Icons.Filled.Lock, LocaleHelper.t("main_lock"), tint = TextPrimary) }
            IconButton(onClick = onSettings) { Icon(Icons.Filled.Settings, LocaleHelper.t("main_settings"), tint = TextPrimary) }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = BgDeep,
            titleContentColor = TextPrimary
        )
    )
}
