/*
 * Holds one payment card's details as plain strings, each defaulting to empty.
 */
package com.norlenix.android.model

data class CardData(
    val cardholderName: String = "",
    val cardNumber: String = "",
    val expiryMonth: String = "",
    val expiryYear: String = "",
    val cvv: String = "",
    val pin: String = "",
    val brand: String = ""
)
