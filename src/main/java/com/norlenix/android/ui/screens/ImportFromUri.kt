/*
 * Imports the text behind a content URI, choosing the JSON or CSV importer and passing the
 * imported count to finishImport. A denied or null stream, oversized text or blank text each end
 * early with a toast on the main dispatcher, and other exceptions show an import-error toast.
 */
package com.norlenix.android.ui.screens

import android.content.Context
import android.net.Uri
import androidx.lifecycle.viewModelScope

import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importFromUri(context: Context, uri: Uri, model: VaultViewModel) {
    try {
        val inputStream: InputStream?
        try {
            inputStream = context.contentResolver.openInputStream(uri)
        } catch (_: SecurityException) {
            withContext(Dispatchers.Main) { accessDeniedToast(model) }
            return
        }
        if (inputStream == null) {
            withContext(Dispatchers.Main) { model.emitCannotReadError() }
            return
        }
        val content = inputStream.bufferedReader().use { it.readText() }

        val MAX_IMPORT_SIZE  = 10_000_000
        // The limit counts decoded characters, and it applies only after the whole stream has been
        // read.
        if (content.length > MAX_IMPORT_SIZE) {
            withContext(Dispatchers.Main) { model.emitFileTooLargeError() }
            return
        }
        if (content.isBlank()) {
            withContext(Dispatchers.Main) { model.emitEmptyFileError() }
            return
        }

        val trimmed = content.trimStart()
        // A leading "{" or "[" after whitespace means JSON; anything else is parsed as CSV.
        val count = if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            // Without a repository the count is 0, and finishImport still runs.
            model.repository?.importFromJson(content) ?: 0
        } else {
            model.repository?.importFromCsv(content) ?: 0
        }
        withContext(Dispatchers.Main) { model.finishImport(model.viewModelScope, context, count) }
    } catch (e: Exception) {
        val errMsg = e.message ?: e::class.simpleName ?: "nieznany"
        try {
            withContext(Dispatchers.Main) { importErrorToast(model, errMsg) }
        } catch (_: Exception) {
            // Błąd przy wyświetlaniu toastu jest ignorowany
        }
    }
}
