package com.norlenix.android.data

import com.norlenix.android.crypto.TotpGenerator
import com.norlenix.android.data.local.EntryEntity
import com.norlenix.android.model.CardData
import com.norlenix.android.model.Entry
import com.norlenix.android.model.IdentityData
import com.norlenix.android.model.NoteData
import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun EntryEntity.toEntry(): Entry {
    val gson = Gson()
    // extraData is parsed only for the matching type, ignoring case. Malformed JSON gives null
    // instead of throwing, and other types leave all three null.
    val cardData = if (extraData.isNotEmpty() && type.equals("card", ignoreCase = true))
        try { gson.fromJson(extraData, CardData::class.java) } catch (e: Exception) { null } else null
    val identityData = if (extraData.isNotEmpty() && type.equals("identity", ignoreCase = true))
        try { gson.fromJson(extraData, IdentityData::class.java) } catch (e: Exception) { null } else null
    val noteData = if (extraData.isNotEmpty() && type.equals("note", ignoreCase = true))
        try { gson.fromJson(extraData, NoteData::class.java) } catch (e: Exception) { null } else null
    // totp is "" without a secret. changed is epoch milliseconds, formatted as a day in the device
    // time zone. For example, 0 gives "1970-01-01" in UTC.
    return Entry(
        id = id, name = name, type = type, tags = tags, notes = notes,
        login = login, password = password, url = url,
        strength = strength,
        folderId = folderId,
        totpSecret = totpSecret,
        totp = if (totpSecret.isNotEmpty()) TotpGenerator.generateOtpAuthUrl(name, totpSecret) else "",
        changed = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(changed)),
        cardData = cardData, identityData = identityData, noteData = noteData
    )
}
