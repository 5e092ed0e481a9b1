/*
 * Finds each CsvColumn's position in a CSV row by matching header cells against fixed synonym
 * lists, then reads row cells by that position. fromHeader builds the map once from the header.
 * get then reads every data row through it and returns an empty string when a column is absent
 * from the header or a row is too short to reach it.
 */
package com.norlenix.android.data

import java.util.Locale

/**
 * The constructor is private, so fromHeader is the only way to obtain a map.
 */
class CsvColumnMap private constructor(private val map: Map<CsvColumn, Int>) {

    fun get(values: List<String>, col: CsvColumn): String {
        val idx = map[col] ?: return ""
        return values.getOrElse(idx) { "" }
    }

    fun indexOf(col: CsvColumn): Int? = map[col]

    companion object {
        /**
         * One header can satisfy several columns. "site" is listed under both NAME and URL, so a
         * lone "site" header fills both.
         */
        private val SYNONYMS: Map<CsvColumn, List<String>> = mapOf(
            CsvColumn.NAME     to listOf("name", "title", "account", "entry", "site"),
            CsvColumn.TYPE     to listOf("type", "kind"),
            CsvColumn.LOGIN    to listOf("login", "username", "login_username", "user", "email", "login_name"),
            CsvColumn.PASSWORD to listOf("password", "login_password", "pass", "pwd", "pword"),
            CsvColumn.URL      to listOf("url", "login_uri", "website", "web site", "web_site", "uri", "login_url", "site", "website_url", "web site url", "http realm"),
            CsvColumn.NOTES    to listOf("notes", "remarks", "comment", "comments", "note", "description", "desc"),
            CsvColumn.TAGS     to listOf("tags", "tag", "labels", "label", "folders"),
            CsvColumn.TOTP     to listOf("totpsecret", "totp", "login_totp", "otp", "otpsecret"),
            CsvColumn.FOLDER   to listOf("folderid", "folder_id", "folder", "group", "group_name"),
            CsvColumn.EXTRA    to listOf("extradata", "extra_data", "extra", "custom_fields", "fields"),
        )

        /**
         * Same order as the header that exportToCsv writes. Used only when no header cell is
         * recognised.
         */
        private val DEFAULT_ORDER: Map<CsvColumn, Int> = mapOf(
            CsvColumn.NAME     to 0,
            CsvColumn.TYPE     to 1,
            CsvColumn.LOGIN    to 2,
            CsvColumn.PASSWORD to 3,
            CsvColumn.URL      to 4,
            CsvColumn.NOTES    to 5,
            CsvColumn.TAGS     to 6,
            CsvColumn.TOTP     to 7,
            CsvColumn.FOLDER   to 8,
            CsvColumn.EXTRA    to 9,
        )

        // Maps each column to the first header matching one of its synonyms;
        // falls back to the default column order when no header is recognised.
        fun fromHeader(headerCols: List<String>): CsvColumnMap {
            val result = mutableMapOf<CsvColumn, Int>()
            for ((col, synonyms) in SYNONYMS) {
                // Header cells are scanned left to right, so a column takes its first matching
                // position. For example, the header Title,User,Pwd gives NAME=0, LOGIN=1 and
                // PASSWORD=2.
                for ((idx, h) in headerCols.withIndex()) {
                    // Trimming and lowercasing let " Username " match "username".
                    if (h.trim().lowercase() in synonyms) {
                        result[col] = idx
                        break
                    }
                }
            }
            // A single recognised header turns the fallback off, and every unrecognised column
            // then reads as an empty string.
            return if (result.isEmpty()) CsvColumnMap(DEFAULT_ORDER) else CsvColumnMap(result)
        }
    }
}
