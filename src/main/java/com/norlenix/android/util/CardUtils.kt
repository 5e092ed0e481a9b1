/*
 * Masks, classifies and checks card numbers. maskedNumber, detectBrand and isValidLuhn each drop
 * non-digit characters first, so spaced or dashed input behaves like plain digits. detectBrand
 * returns lowercase brand keys, and brandIcon maps those keys to drawables, falling back to a
 * generic card icon.
 */
package com.norlenix.android.util

import com.norlenix.android.R

object CardUtils {

    /** Mascara o número: "•••• 4242" */
    fun maskedNumber(fullNumber: String): String {
        val clean = fullNumber.filter { it.isDigit() }
        // Four or fewer digits are returned as they are, with no mask prefix. Empty or digit-free
        // input yields an empty string.
        if (clean.length <= 4) return clean
        val last4 = clean.takeLast(4)
        return "•••• $last4"
    }

    /** Detecta a marca do cartão pelo prefixo do número */
    fun detectBrand(number: String): String {
        val n = number.filter { it.isDigit() }
        // The first matching branch wins. For example, "4111..." gives "visa" and "3782..." gives
        // "amex". Input that matches nothing, including empty input, yields "", which brandIcon
        // turns into the generic icon.
        return when {
            n.startsWith("4") -> "visa"
            n.startsWith("34") || n.startsWith("37") -> "amex"
            n.startsWith("5") -> "mastercard"
            n.length >= 2 && n.substring(0, 2).toIntOrNull()?.let { it in 51..55 } == true -> "mastercard"
            n.startsWith("6011") || n.startsWith("65") -> "discover"
            n.length >= 3 && n.substring(0, 3).toIntOrNull()?.let { it in 644..649 } == true -> "discover"
            n.startsWith("36") || n.startsWith("38") || n.startsWith("300") || n.startsWith("301") || n.startsWith("302") || n.startsWith("303") || n.startsWith("304") || n.startsWith("305") -> "diners"
            n.length >= 4 && n.substring(0, 4).toIntOrNull()?.let { it in 3528..3589 } == true -> "jcb"
            else -> ""
        }
    }

    /** Retorna o drawable do ícone da marca */
    fun brandIcon(brand: String): Int = when (brand.lowercase()) {
        "visa" -> R.drawable.ic_card_visa
        "mastercard" -> R.drawable.ic_card_mastercard
        "amex", "american express", "americanexpress" -> R.drawable.ic_card_amex
        "diners", "dinersclub" -> R.drawable.ic_card_diners
        "discover" -> R.drawable.ic_card_discover
        "jcb" -> R.drawable.ic_card_jcb
        else -> R.drawable.ic_credit_card
    }

    /** Valida número de cartão usando o algoritmo de Luhn */
    fun isValidLuhn(cardNumber: String): Boolean {
        val digits = cardNumber.filter { it.isDigit() }
        if (digits.length < 13) return false
        var sum = 0
        var alternate = false
        // Walks from the rightmost digit and doubles every second one. Subtracting 9 from a
        // doubled value above 9 equals summing its two digits. For example, in "4242424242424242"
        // each pair adds 2+8, totalling 80, and 80 % 10 == 0, so the number is valid.
        for (i in digits.length - 1 downTo 0) {
            var n = digits[i].digitToInt()
            if (alternate) {
                n *= 2
                if (n > 9) n -= 9
            }
            sum += n
            alternate = !alternate
        }
        return sum % 10 == 0
    }
}
