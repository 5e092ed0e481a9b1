/*
 * Describes one custom field by id, name, value and a type string that defaults to TEXT, while its
 * companion lists lowercase entry types.
 */
package com.norlenix.android.model

data class CustomFieldDef(
    val id: Int = 0,
    val name: String = "",
    val value: String = "",
    val fieldType: String = "TEXT"
) {
    companion object {
        const val TYPE_PASSWORD = "password"
        const val TYPE_LOGIN = "login"
        const val TYPE_CARD = "card"
    }
}
