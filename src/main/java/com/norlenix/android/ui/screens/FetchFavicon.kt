/*
 * Caches the favicon for the host of an entry's URL, skipping URLs with no host and swallowing
 * every exception so a failed fetch never reaches the caller.
 */
package com.norlenix.android.ui.screens

import android.app.Application

import com.norlenix.android.model.Entry
import com.norlenix.android.util.FaviconCache

suspend fun fetchFavicon(entry: Entry, model: VaultViewModel) {
    try {
        val host = FaviconCache.hostOf(entry.url)
        if (host != null) {
            FaviconCache.ensure(model.getApplication<Application>(), host)
        }
    } catch (_: Exception) {
        // Błędy pobierania ikony są ignorowane
    }
}
