/*
 * Models one stored entry: shared metadata, login credentials, TOTP settings, folder placement and
 * optional sub-objects for card, identity and note data, with Gson naming the changed property's
 * JSON key.
 */
package com.norlenix.android.model

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so an entry can be built from any subset of fields; type starts as
 * password, and strength, changed and age start as non-empty values.
 */
data class Entry(
    val id: Int = 0,
    val name: String = "",
    val type: String = TYPE_PASSWORD,
    val tags: List<String> = emptyList(),
    val notes: String = "",
    val login: String = "",
    val password: String = "",
    val url: String = "",
    val subtitle: String = "",
    val icon: String = "",
    val strength: String = "strong",
    val added: String = "",
    @SerializedName("changed")
    val changed: String = "-",
    val age: String = "-",
    val folderId: Int = 0,
    val folderName: String = "",
    // TOTP
    val totpSecret: String = "",
    val totpUrl: String = "",
    // Typed sub-objects
    val customFields: List<CustomFieldDef> = emptyList(),
    val cardData: CardData? = null,
    val identityData: IdentityData? = null,
    val noteData: NoteData? = null
) {
    /**
     * The default for type comes from here, and CustomFieldDef declares the same three strings.
     */
    companion object {
        const val TYPE_PASSWORD = "password"
        const val TYPE_LOGIN = "login"
        const val TYPE_CARD = "card"
    }
}
