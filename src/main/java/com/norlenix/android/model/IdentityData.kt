/*
 * Holds an identity entry's fields as plain strings, each defaulting to empty, so IdentityData()
 * gives a blank identity with no null fields.
 */
package com.norlenix.android.model

data class IdentityData(
    val firstName: String = "",
    val lastName: String = "",
    val email: String = "",
    val phone: String = "",
    val address: String = "",
    val city: String = "",
    val zipCode: String = "",
    val country: String = "",
    val passportNumber: String = "",
    val taxId: String = "",
    val birthDate: String = ""
)
