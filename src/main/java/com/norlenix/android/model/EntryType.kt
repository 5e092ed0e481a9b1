package com.norlenix.android.model

enum class EntryType(val nameKey: String, val iconName: String) {
    PASSWORD("type_password", "lock"),
    CARD("type_card", "credit_card"),
    IDENTITY("type_identity", "badge"),
    NOTE("type_note", "description");

    // The stored type string: the lowercase name, as in Entry's type constants.
    val value: String get() = name.lowercase()

    companion object {
        fun fromString(value: String): EntryType {
            // Names match ignoring case, so stored "card" gives CARD. Any other name falls back to
            // PASSWORD instead of throwing.
            return entries.find { it.name.equals(value, ignoreCase = true) } ?: PASSWORD
        }
    }
}
