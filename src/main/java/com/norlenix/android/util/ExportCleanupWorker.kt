package com.norlenix.android.util

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit

/**
 * Hintergrund-Bereinigung + sicheres Löschen der Klartext-Backups in
 * `cacheDir/norlenix_exports/`.
 *
 * Ein reines `delete()` hinterlässt den Inhalt als gelöschte, aber noch
 * lesbare Blöcke im Dateisystem. Darum: Inhalt erst mit Nullbytes
 * überschreiben, dann löschen.
 *
 * Zwei Betriebsarten:
 *   • Mit gültigem `file_name`: genau diese Datei sicher entfernen.
 *   • Ohne (oder mit ungültigem) `file_name`: veraltete Reste bereinigen.
 */
class ExportCleanupWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    companion object {
        /**
         * Erlaubte Dateinamen. Das verhindert Path-Traversal, falls jemand
         * `file_name` verändert.
         */
        private val SAFE_NAME = Regex("^norlenix_export_[0-9a-f-]+\\.(json|csv)$")

        /** Dateien im Export-Ordner, die älter als 2 Minuten sind, gelten als veraltet. */
        private val MAX_AGE_MS = TimeUnit.MINUTES.toMillis(2)

        const val KEY_FILE_NAME = "file_name"

        const val EXPORT_DIR = "norlenix_exports"

        /**
         * Hilfsfunktion: führt einmal eine Bereinigung sofort aus, ohne
         * WorkManager.
         */
        fun cleanupStale(context: Context) {
            val dir = File(context.cacheDir, EXPORT_DIR)
            // Files modified at or before now minus two minutes count as stale. For example, now =
            // 1,000,000 ms gives cutoff = 880,000 ms.
            val cutoff = System.currentTimeMillis() - MAX_AGE_MS
            // listFiles() returns null when the folder is missing or unreadable; then nothing in
            // it is touched, but the two legacy names below are still handled.
            dir.listFiles()?.forEach { f ->
                if (f.isFile && SAFE_NAME.matches(f.name) &&
                    f.lastModified() <= cutoff
                ) {
                    secureDeleteStatic(f)
                }
            }
            // Alte Dateinamen ebenfalls aufräumen.
            secureDeleteStatic(File(context.cacheDir, "norlenix_export.json"))
            // The legacy names lie directly in cacheDir, outside EXPORT_DIR, so SAFE_NAME and the
            // age check do not apply to them.
            secureDeleteStatic(File(context.cacheDir, "norlenix_export.csv"))
        }

        /** Überschreibt den Inhalt mit Nullen, löscht anschließend. */
        private fun secureDeleteStatic(file: File) {
            try {
                // Missing or empty files skip the overwrite.
                if (file.exists() && file.length() > 0L) {
                    val size = file.length()
                    val zero = ByteArray(minOf(64 * 1024, size.toInt()))
                    zero.fill(0.toByte())
                    RandomAccessFile(file, "rw").use { out ->
                        // "rw" kürzt nicht: die Nullen überschreiben die alten Blöcke an Ort und Stelle.
                        var remaining = size
                        while (remaining > 0L) {
                            // The last chunk is shortened to what remains. For example, 150,000
                            // bytes are written as 65,536 + 65,536 + 18,928.
                            val n = minOf(zero.size.toLong(), remaining).toInt()
                            out.write(zero, 0, n)
                            remaining -= n.toLong()
                        }
                        out.fd.sync()
                    }
                }
            } catch (_: Exception) {
                // Best-effort — wir geben nicht auf, nur weil das Überschreiben
                // scheitert.
            }
            // Runs even when the overwrite failed or was skipped; on a missing file delete() just
            // returns false.
            file.delete()
        }
    }

    override fun doWork(): Result {
        val fileName = inputData.getString(KEY_FILE_NAME)
        val exportDir = File(applicationContext.cacheDir, EXPORT_DIR)
        // A name failing SAFE_NAME never reaches File(exportDir, …), so a value with '/' or ".."
        // cannot point outside the folder; it falls back to the stale sweep instead.
        if (fileName != null && SAFE_NAME.matches(fileName)) {
            secureDelete(File(exportDir, fileName))
        } else {
            cleanupStale(applicationContext)
        }
        // Always success, so WorkManager never retries, even if a delete failed.
        return Result.success()
    }

    private fun secureDelete(file: File) {
        try {
            if (file.exists() && file.length() > 0L) {
                val size = file.length()
                val zero = ByteArray(minOf(64 * 1024, size.toInt()))
                zero.fill(0.toByte())
                RandomAccessFile(file, "rw").use { out ->
                    // "rw" kürzt nicht: die Nullen überschreiben die alten Blöcke an Ort und Stelle.
                    var remaining = size
                    while (remaining > 0L) {
                        val n = minOf(zero.size.toLong(), remaining).toInt()
                        out.write(zero, 0, n)
                        remaining -= n.toLong()
                    }
                    out.fd.sync()
                }
            }
        } catch (_: Exception) {
            // siehe oben
        }
        file.delete()
    }
}
