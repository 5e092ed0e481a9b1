/*
 * Autofill authentication screen that releases a card dataset only after the user types the card's
 * CVC. The caller passes the card as JSON plus one AutofillId list per field kind; onCreate parses
 * the card, builds the dialog in code and starts a 60-second timer. A correct CVC builds a Dataset
 * and returns it as EXTRA_AUTHENTICATION_RESULT. Three wrong entries, the cancel button, the timer
 * or missing data all end with RESULT_CANCELED.
 */
package com.norlenix.android.autofill

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.service.autofill.Dataset
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.norlenix.android.model.CardData
import com.google.gson.Gson

/**
 * Authentication activity for card autofill.
 * Shows a minimal dialog: card brand + last 4 digits + CVC input.
 * Returns a Dataset via AUTHENTICATION_RESULT if CVC matches.
 */
class CvcAuthActivity : Activity() {

    /**
     * The *_IDS extras are parcelable ArrayLists of AutofillId read in returnDataset; a missing
     * list simply leaves that kind of field unfilled.
     */
    companion object {
        const val EXTRA_CARD_DATA = "card_data_json"
        const val EXTRA_CARD_NUMBER_IDS = "card_number_ids"
        const val EXTRA_CARD_NAME = "card_name"
        const val EXTRA_CARD_NAME_IDS = "card_name_ids"
        const val EXTRA_CARD_EXPIRY_IDS = "card_expiry_ids"
        const val EXTRA_CARD_EXPIRY_MONTH_IDS = "card_expiry_month_ids"
        const val EXTRA_CARD_EXPIRY_YEAR_IDS = "card_expiry_year_ids"
        const val EXTRA_CARD_CVC_IDS = "card_cvc_ids"
    }

    private var attempts = 0
    private var card: CardData? = null

    // 60-second inactivity timeout cancels the authentication
    private val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Posted on the main looper, so cancellation runs on the UI thread; onDestroy removes it so it
     * cannot fire after the activity is gone.
     */
    private val timeoutRunnable = Runnable { finishCanceled() }
    private val TIMEOUT_MS = 60_000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Block screenshots
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        val cardJson = intent.getStringExtra(EXTRA_CARD_DATA)
        if (cardJson == null) {
            finishCanceled()
            return
        }
        // Malformed JSON makes Gson throw and the literal null makes it return null, and both
        // cases cancel below.
        card = try {
            Gson().fromJson(cardJson, CardData::class.java)
        } catch (e: Exception) { null }

        // A card without a number cannot be filled, so the dialog is never shown for it.
        if (card == null || card!!.cardNumber.isBlank()) {
            finishCanceled()
            return
        }

        buildUi()
        resetTimeout()
    }

    /**
     * Removing before posting keeps at most one timeout queued and restarts the 60 s count; it
     * runs at start and on each submit press, but not while typing.
     */
    private fun resetTimeout() {
        timeoutHandler.removeCallbacks(timeoutRunnable)
        timeoutHandler.postDelayed(timeoutRunnable, TIMEOUT_MS)
    }

    private fun buildUi() {
        val c = card!!
        // Only the last four digits are shown, for example 4111111111111111 becomes •••• 1111.
        val lastFour = "•••• " + c.cardNumber.takeLast(4)
        // Capitalises the first letter (visa becomes Visa), and a blank brand falls back to Karta.
        val brand = c.brand.replaceFirstChar { it.uppercase() }.ifBlank { "Karta" }

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 64, 48, 48)
        }

        val brandLabel = TextView(this).apply {
            text = brand
            textSize = 20f
            setPadding(0, 0, 0, 8)
        }
        layout.addView(brandLabel)

        val numberLabel = TextView(this).apply {
            text = lastFour
            textSize = 16f
            setPadding(0, 0, 0, 24)
        }
        layout.addView(numberLabel)

        val cvcLabel = TextView(this).apply {
            text = "Wpisz kod CVC/CVV, aby wypełnić dane karty:"
            textSize = 14f
            setPadding(0, 0, 0, 16)
        }
        layout.addView(cvcLabel)

        val cvcInput = EditText(this).apply {
            hint = "CVC"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            maxLines = 1
        }
        layout.addView(cvcInput)

        val errorText = TextView(this).apply {
            setTextColor(0xFFFF0000.toInt())
            setPadding(0, 16, 0, 16)
            visibility = View.GONE
        }
        layout.addView(errorText)

        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 16, 0, 0)
        }

        val cancelBtn = Button(this).apply {
            text = "Anuluj"
            setOnClickListener { finishCanceled() }
        }
        // Zero width with weight 1 on both buttons splits the row evenly.
        row.addView(cancelBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        val submitBtn = Button(this).apply {
            text = "Potwierdź"
            setOnClickListener {
                resetTimeout()
                // Surrounding spaces are trimmed, then the input is compared exactly with the
                // stored cvv string.
                val entered = cvcInput.text.toString().trim()
                if (entered == c.cvv) {
                    returnDataset()
                } else {
                    // The first wrong code sets attempts to 1 and the message shows 2 tries left;
                    // the second shows 1 left; the third cancels without a message.
                    attempts++
                    if (attempts >= 3) {
                        finishCanceled()
                    } else {
                        errorText.text = "Nieprawidłowy kod CVC. Pozostało prób: ${3 - attempts}"
                        errorText.visibility = View.VISIBLE
                        cvcInput.text.clear()
                    }
                }
            }
        }
        row.addView(submitBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        layout.addView(row)
        setContentView(layout)
    }

    private fun returnDataset() {
        // Guards against the card having been cleared; returning finishCanceled() exits with a
        // canceled result.
        val c = card ?: return finishCanceled()

        // Build a Dataset with all card fields
        val datasetBuilder = Dataset.Builder()

        val numberIds = intent.getParcelableArrayListExtra<AutofillId>(EXTRA_CARD_NUMBER_IDS) ?: arrayListOf()
        val nameIds = intent.getParcelableArrayListExtra<AutofillId>(EXTRA_CARD_NAME_IDS) ?: arrayListOf()
        val expiryIds = intent.getParcelableArrayListExtra<AutofillId>(EXTRA_CARD_EXPIRY_IDS) ?: arrayListOf()
        val monthIds = intent.getParcelableArrayListExtra<AutofillId>(EXTRA_CARD_EXPIRY_MONTH_IDS) ?: arrayListOf()
        val yearIds = intent.getParcelableArrayListExtra<AutofillId>(EXTRA_CARD_EXPIRY_YEAR_IDS) ?: arrayListOf()
        val cvcIds = intent.getParcelableArrayListExtra<AutofillId>(EXTRA_CARD_CVC_IDS) ?: arrayListOf()

        // Every id in a list gets the same value. Name, expiry and CVC fields are skipped when the
        // card's value is blank. The number is always set, since onCreate rejected blank numbers.
        for (id in numberIds) datasetBuilder.setValue(id, AutofillValue.forText(c.cardNumber))
        for (id in nameIds) if (c.cardholderName.isNotBlank()) datasetBuilder.setValue(id, AutofillValue.forText(c.cardholderName))
        for (id in expiryIds) {
            val expiry = when {
                // Combined expiry uses MM/YY, so month 07 and year 2027 give 07/27. With only a
                // month, the month alone is used; with only a year, nothing is set.
                c.expiryMonth.isNotBlank() && c.expiryYear.isNotBlank() -> "${c.expiryMonth}/${c.expiryYear.takeLast(2)}"
                c.expiryMonth.isNotBlank() -> c.expiryMonth
                else -> ""
            }
            if (expiry.isNotBlank()) datasetBuilder.setValue(id, AutofillValue.forText(expiry))
        }
        for (id in monthIds) if (c.expiryMonth.isNotBlank()) datasetBuilder.setValue(id, AutofillValue.forText(c.expiryMonth))
        // Separate year fields also get the two-digit form, so 2027 fills as 27.
        for (id in yearIds) if (c.expiryYear.isNotBlank()) datasetBuilder.setValue(id, AutofillValue.forText(c.expiryYear.takeLast(2)))
        for (id in cvcIds) if (c.cvv.isNotBlank()) datasetBuilder.setValue(id, AutofillValue.forText(c.cvv))

        // Dataset.Builder.build throws when no value was set, for example when every id list is
        // empty; that case returns RESULT_CANCELED instead of crashing.
        val dataset = try { datasetBuilder.build() } catch (e: Exception) { null }

        if (dataset != null) {
            val result = Intent().apply {
                putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, dataset)
            }
            setResult(Activity.RESULT_OK, result)
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }

    private fun finishCanceled() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onDestroy() {
        timeoutHandler.removeCallbacks(timeoutRunnable)
        // Wipe card data from memory when activity is destroyed
        card = null
        super.onDestroy()
    }
}
