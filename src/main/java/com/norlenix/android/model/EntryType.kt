package com.norlenix.android.model

enum class EntryType(val nameKey: String, val iconName: String) {
    PASSWORD("type_password", "lock"),
    CARD("type_card", "credit_card"),
    IDENTITY("type_identity", "badge"),
    NOTE("type_note", "description");

    companion object {
        fun fromString(value: String): EntryType {
            // Any name that matches no constant exactly, including a different case, falls back to
            // PASSWORD instead of throwing.
            return entries.find { it.name == value } ?: PASSWORD
        }
    }
}
