/*
 * Ensures a cached favicon for each entry whose URL yields a host, ignoring per-host failures so
 * the loop continues.
 */
package com.norlenix.android.ui.screens

import android.content.Context
import com.norlenix.android.util.FaviconCache

suspend fun VaultViewModel.syncFavicons(context: Context) {
    val repo = repository ?: return
    repo.getEntriesForSync().forEach { e ->
        FaviconCache.hostOf(e.url)?.let {
            try {
                FaviconCache.ensure(context, it)
            } catch (ex: Exception) {
            }
        }
    }
}
