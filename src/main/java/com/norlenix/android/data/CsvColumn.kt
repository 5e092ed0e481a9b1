/*
 * Logical CSV fields that CsvColumnMap locates by header during import.
 */
package com.norlenix.android.data

enum class CsvColumn {
    NAME, TYPE, LOGIN, PASSWORD, URL, NOTES, TAGS, TOTP, FOLDER, EXTRA
}
