package com.norlenix.android.autofill

import android.app.PendingIntent
import android.app.assist.AssistStructure
import android.content.Intent
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveInfo
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillId
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.norlenix.android.MainActivity
import com.norlenix.android.NorleNixApp
import com.norlenix.android.R
import com.norlenix.android.crypto.VaultSession
import com.norlenix.android.util.LocaleHelper

/**
 * Finds login and card fields and answers with one "norleNix" row that starts
 * AutofillPickerActivity; the picker unlocks and fills, so the service never holds the data key.
 * A save request becomes a notification that opens the app with the typed login.
 */
class NorleNixAutofillService : AutofillService() {

    override fun onFillRequest(request: FillRequest, cancellationSignal: CancellationSignal, callback: FillCallback) {
        val structure = request.fillContexts.last().structure
        val fields = Fields(structure)
        val allIds = fields.ids.values.flatten()
        if (allIds.isEmpty()) {
            callback.onSuccess(null)
            return
        }
        // Without "www.", like the entry hosts (FaviconCache.hostOf) the picker ranks against it.
        val pageHost = (fields.webDomain ?: structure.activityComponent.packageName).removePrefix("www.")

        val pickerIntent = Intent(this, AutofillPickerActivity::class.java).apply {
            putExtra("page_host", pageHost)
            putExtra("locked", !VaultSession.isUnlocked())
            for (kind in KINDS) putParcelableArrayListExtra("${kind}_ids", fields.ids[kind] ?: arrayListOf())
        }
        // Mutable: the system adds the structure to this intent when it starts the picker.
        val pi = PendingIntent.getActivity(this, 0, pickerIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE)
        val presentation = RemoteViews(packageName, R.layout.autofill_item).apply {
            setTextViewText(R.id.autofill_title, "norleNix")
            setTextViewText(R.id.autofill_subtitle, pageHost)
            setImageViewResource(R.id.autofill_icon, R.mipmap.ic_launcher)
        }

        val response = FillResponse.Builder()
            .setAuthentication(allIds.toTypedArray(), pi.intentSender, presentation)
        // A save request needs a password field; the username field is taken when there is one.
        fields.ids[PASSWORD]?.let { passwordIds ->
            val saveInfo = SaveInfo.Builder(
                SaveInfo.SAVE_DATA_TYPE_USERNAME or SaveInfo.SAVE_DATA_TYPE_PASSWORD,
                passwordIds.toTypedArray()
            )
            fields.ids[USERNAME]?.let { saveInfo.setOptionalIds(it.toTypedArray()) }
            response.setSaveInfo(saveInfo.build())
        }
        callback.onSuccess(response.build())
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        val structure = request.fillContexts.last().structure
        val fields = Fields(structure)
        val domain = fields.webDomain ?: structure.activityComponent.packageName

        // CLEAR_TOP restarts a running MainActivity, so it reads these extras again.
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(MainActivity.EXTRA_AUTOFILL_LOGIN, fields.values[USERNAME].orEmpty())
            putExtra(MainActivity.EXTRA_AUTOFILL_PASSWORD, fields.values[PASSWORD].orEmpty())
            putExtra(MainActivity.EXTRA_AUTOFILL_DOMAIN, domain)
        }
        val pi = PendingIntent.getActivity(this, 0, openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(this, NorleNixApp.CHANNEL_AUTOFILL_SAVE)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(LocaleHelper.tSync("autofill_save_title"))
            .setContentText(LocaleHelper.tSync("autofill_save_text", "domain" to domain))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(this).notify(SAVE_NOTIFICATION_ID, notification)
        callback.onSuccess()
    }

    /**
     * Text fields of every window sorted by kind, the first typed value of each kind and the
     * first web domain found.
     */
    private class Fields(structure: AssistStructure) {
        val ids = HashMap<String, ArrayList<AutofillId>>()
        val values = HashMap<String, String>()
        var webDomain: String? = null

        init {
            for (i in 0 until structure.windowNodeCount) walk(structure.getWindowNodeAt(i).rootViewNode)
        }

        private fun walk(node: AssistStructure.ViewNode) {
            if (webDomain == null) webDomain = node.webDomain
            val id = node.autofillId
            // Only text fields count, so a "login" button is no username field.
            val kind = if (node.autofillType == View.AUTOFILL_TYPE_TEXT) kindOf(node) else null
            if (id != null && kind != null) {
                ids.getOrPut(kind) { arrayListOf() }.add(id)
                val text = node.autofillValue?.textValue?.toString()
                if (!text.isNullOrEmpty() && kind !in values) values[kind] = text
            }
            for (i in 0 until node.childCount) walk(node.getChildAt(i))
        }

        /** Autofill hints first, then the view's id name and hint text, then the input type. */
        private fun kindOf(node: AssistStructure.ViewNode): String? {
            node.autofillHints?.forEach { hint -> kindOfText(hint)?.let { return it } }
            node.idEntry?.let { kindOfText(it) }?.let { return it }
            node.hint?.let { kindOfText(it) }?.let { return it }
            return when (node.inputType and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION)) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD -> PASSWORD
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS -> USERNAME
                else -> null
            }
        }

        /**
         * Covers the View.AUTOFILL_HINT_* values ("creditCardExpirationMonth"), web ones ("cc-exp-month")
         * and plain id names ("card_number", "haslo"). Card words come before login words.
         */
        private fun kindOfText(text: String): String? {
            val s = text.lowercase().filter { it.isLetterOrDigit() }
            val card = "card" in s || s.startsWith("cc")
            return when {
                "cvc" in s || "cvv" in s || "csc" in s || "securitycode" in s -> CARD_CVC
                "exp" in s && "month" in s -> CARD_EXPIRY_MONTH
                "exp" in s && "year" in s -> CARD_EXPIRY_YEAR
                "exp" in s -> CARD_EXPIRY
                "number" in s && card -> CARD_NUMBER
                ("name" in s || "holder" in s) && card -> CARD_NAME
                "pass" in s || "hasło" in s || "haslo" in s -> PASSWORD
                "user" in s || "login" in s || "email" in s -> USERNAME
                else -> null
            }
        }
    }

    companion object {
        // Each kind's ids go to the picker as the extra "<kind>_ids".
        private const val USERNAME = "username"
        private const val PASSWORD = "password"
        private const val CARD_NUMBER = "card_number"
        private const val CARD_NAME = "card_name"
        private const val CARD_EXPIRY = "card_expiry"
        private const val CARD_EXPIRY_MONTH = "card_expiry_month"
        private const val CARD_EXPIRY_YEAR = "card_expiry_year"
        private const val CARD_CVC = "card_cvc"
        private val KINDS = listOf(USERNAME, PASSWORD, CARD_NUMBER, CARD_NAME, CARD_EXPIRY,
            CARD_EXPIRY_MONTH, CARD_EXPIRY_YEAR, CARD_CVC)

        private const val SAVE_NOTIFICATION_ID = 1

        /** Same host, or one a subdomain of the other ("login.example.com" and "example.com"). */
        fun hostsMatch(pageHost: String, host: String): Boolean {
            val a = pageHost.lowercase().removePrefix("www.")
            val b = host.lowercase().removePrefix("www.")
            return a == b || a.endsWith(".$b") || b.endsWith(".$a")
        }

        /** The last two labels: "login.example.com" gives "example.com". */
        fun baseDomain(host: String): String = host.split('.').takeLast(2).joinToString(".")
    }
}
