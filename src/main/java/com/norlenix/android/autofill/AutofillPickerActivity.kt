/*
 * An autofill authentication panel that shows matching vault entries at the bottom of the screen
 * and returns the chosen one to the autofill framework. On the first window focus it gets the
 * vault data key in one of three ways: from VaultSession, from AutofillKeyStore when the
 * always-unlocked-autofill setting is on, or through a biometric prompt. It then reads entries
 * from the Room database on an IO coroutine, filters them by the page host passed in the intent,
 * and lists them. Tapping a login builds a Dataset for the username and password AutofillIds from
 * the intent. Tapping a card hands the work to CvcAuthActivity and forwards that activity's result
 * unchanged.
 */
package com.norlenix.android.autofill

import android.content.Intent
import android.os.Bundle
import android.service.autofill.Dataset
import android.view.View
import android.view.WindowManager
import android.view.autofill.AutofillValue
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.norlenix.android.R
import com.norlenix.android.crypto.VaultSession
import com.norlenix.android.data.local.NorleNixDatabase
import com.norlenix.android.data.local.EntryEntity
import com.norlenix.android.util.SettingsPrefs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Dropdown na pole hasła. Po wyborze: uzupełnia user+hasło,
 * a dla logowań z TOTP kopiuje kod 2FA do schowka. Jeśli sejf jest zablokowany —
 * NAJPIERW odblokowuje biometrią w tym kontekście (usługa nie dostaje klucza).
 */
class AutofillPickerActivity : FragmentActivity() {

    /**
     * Runs database work off the main thread, and every UI change from it goes back through
     * runOnUiThread. SupervisorJob keeps one failed child from cancelling the scope, and onDestroy
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Set once and never reset, so focus coming back later (after the biometric prompt or
     * CvcAuthActivity closes) does not reload or prompt again. The flag is not saved in the
     * Bundle, so a recreated activity starts the flow again.
     */
    private var flowStarted = false

    /**
     * Assigned in onCreate, before any of the state methods can run, because they are all reached
     * only after window focus.
     */
    private lateinit var listView: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout has to be set before the findViewById calls below, or they return null.
        setContentView(R.layout.autofill_panel)
        // Blokada zrzutów ekranu i podglądu w ostatnich aplikacjach.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        // Przezroczyste tło okna + dolne wyrównanie + przyciemnienie
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Full width and wrap-content height, so together with the bottom gravity the panel sits
        // like a sheet over the app being filled.
        window?.setLayout(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        )
        window?.setGravity(android.view.Gravity.BOTTOM)
        // Dotknięcia poza panelem trafiają do okna pod spodem, a panel jest o nich powiadamiany.
        window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
        // Dims the app behind the panel by half.
        window?.setDimAmount(0.5f)
        // Klawiatura pozostaje ukryta, żeby nie przykryła naszego widoku.
        window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        listView = findViewById(R.id.panel_list)
        findViewById<TextView>(R.id.panel_close).setOnClickListener { finish() }
        // This listener only applies in the initial state. showRetryState and showLockedState
        // replace it with their own actions.
        findViewById<TextView>(R.id.panel_open).setOnClickListener {
            // Otwórz główną aplikację.
            try {
                // Returns null if the package has no launcher activity. In every case the panel
                // then finishes without setting a result, so the framework gets RESULT_CANCELED.
                val launch = packageManager.getLaunchIntentForPackage(packageName)
                if (launch != null) {
                    startActivity(launch)
                }
            } catch (_: Exception) { }
            finish()
        }
    }

    /**
     * Loading starts on the first focus gain, not in onCreate, and flowStarted limits it to once
     * per instance.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && !flowStarted) {
            flowStarted = true
            loadCredentials()
        }
    }

    /**
     * Decides how to get the data key; every successful path ends in doLoadCredentials on the same
     * activity.
     */
    private fun loadCredentials() {
        // A "locked" extra forces the always-unlocked attempt even when a key is already in
        // memory. If that unwrap returns null, the captured memKey is still used below.
        val launchedForUnlock = intent.getBooleanExtra("locked", false)
        // DataKey może już być w VaultSession albo zostanie pobrany przez biometrię poniżej.
        val memKey = VaultSession.currentDataKey()

        // Example: locked=false with a key in memory skips this block. locked=true with the
        // setting off goes straight on to the memKey check.
        if (launchedForUnlock || memKey == null) {
            if (SettingsPrefs.isAlwaysUnlockedAutofill(this)) {
                val unwrapped = com.norlenix.android.crypto.AutofillKeyStore.unwrapDataKey(this)
                if (unwrapped != null) {
                    VaultSession.unlockWithDataKey(unwrapped)
                    com.norlenix.android.util.SecureLog.d("NorleNixAutofill", "Picker: auto-unlocked via alwaysUnlockedAutofill")
                    doLoadCredentials()
                    return
                }
            }
        }

        // memKey was read before the auto-unlock attempt, so a null here means neither source
        // produced a key.
        if (memKey != null) {
            doLoadCredentials()
            return
        }

        // Sejf zablokowany — odblokuj biometrią (bez klucza w usłudze).
        val biometricEnabled = com.norlenix.android.crypto.BiometricKeyStore.isEnabled(this)
        // loadCredentials already runs on the main thread, so runOnUiThread runs showLockedState
        // at once.
        if (biometricEnabled) triggerBiometricUnlock() else runOnUiThread { showLockedState() }
    }

    /**
     * Also called again from the retry button, and each call builds a fresh cipher and prompt.
     */
    private fun triggerBiometricUnlock() {
        val cipher = com.norlenix.android.crypto.BiometricKeyStore.decryptCipher(this)
        // No cipher from BiometricKeyStore means no prompt can be shown, so the panel falls back
        // to the locked state.
        if (cipher == null) {
            com.norlenix.android.util.SecureLog.e("NorleNixAutofill", "Biometric cipher null — showing locked state", null)
            runOnUiThread { showLockedState() }
            return
        }

        val promptInfo = androidx.biometric.BiometricPrompt.PromptInfo.Builder()
            .setTitle("Odblokuj dostęp")
            .setSubtitle("Potwierdź tożsamość, aby uzupełnić dane")
            .setNegativeButtonText("Anuluj")
            .build()

        // Callbacks are delivered on the main executor, so the UI calls inside them already run on
        // the UI thread.
        val biometricPrompt = androidx.biometric.BiometricPrompt(
            this,
            androidx.core.content.ContextCompat.getMainExecutor(this),
            object : androidx.biometric.BiometricPrompt.AuthenticationCallback() {
                // finishUnlock recovers the key with the cipher handed back by the prompt. A null
                // or empty key does not unlock the session and leads to the locked state.
                override fun onAuthenticationSucceeded(result: androidx.biometric.BiometricPrompt.AuthenticationResult) {
                    val key = com.norlenix.android.crypto.BiometricKeyStore
                        .finishUnlock(this@AutofillPickerActivity, result.cryptoObject!!.cipher!!)
                    if (key != null && key.isNotEmpty()) {
                        com.norlenix.android.crypto.VaultSession.unlockWithDataKey(key)
                        doLoadCredentials()
                    } else {
                        runOnUiThread { showLockedState() }
                    }
                }
                // Maps errors to three outcomes. A system cancel, and any code not listed, offers
                // a retry. An explicit user cancel or the negative button closes the panel with no
                // result, which the framework treats as cancelled.
                override fun onAuthenticationError(errCode: Int, errString: CharSequence) {
                    com.norlenix.android.util.SecureLog.e("NorleNixAutofill", "Biometric error $errCode: $errString", null)
                    when (errCode) {
                        // Anulowanie przez system — pozwól spróbować ponownie.
                        androidx.biometric.BiometricPrompt.ERROR_CANCELED -> runOnUiThread { showRetryState() }
                        // Użytkownik anulował -> zamknij picker.
                        androidx.biometric.BiometricPrompt.ERROR_USER_CANCELED,
                        androidx.biometric.BiometricPrompt.ERROR_NEGATIVE_BUTTON -> finish()
                        else -> runOnUiThread { showRetryState() }
                    }
                }
                // Left empty because the prompt stays open after a single rejected attempt.
                override fun onAuthenticationFailed() {
                    // Pojedyncza nieudana próba — systemowy prompt obsługuje ją sam.
                }
            }
        )
        // The cipher goes in as a CryptoObject so that the success callback can get it back from
        // result.cryptoObject.
        biometricPrompt.authenticate(
            promptInfo,
            androidx.biometric.BiometricPrompt.CryptoObject(cipher)
        )
    }

    /**
     * Reads the key again instead of trusting the caller, so a session that was locked in the
     * meantime still ends in the locked state.
     */
    private fun doLoadCredentials() {
        scope.launch {
            try {
                val key = VaultSession.currentDataKey()
                if (key == null) {
                    runOnUiThread { showLockedState() }
                    return@launch
                }
                val db = NorleNixDatabase.getInstance(this@AutofillPickerActivity)
                val all = db.entryDao().getAllEntriesOnce()
                // Keeps types password, login, card or blank, compared case-insensitively.
                // Non-card entries must also have a login or a password. Example: a "Note" entry
                // is dropped, an untyped entry with an empty login and password is dropped, and a
                // card with no login is kept.
                val credentials = all.filter { it.type.lowercase() == "password" || it.type.lowercase() == "login" || it.type.lowercase() == "card" || it.type.isBlank() }
                    .filter { it.type.lowercase() == "card" || it.login.isNotBlank() || it.password.isNotBlank() }

                // Domena strony — wyfiltruj tylko pasujące aby nie pokazywać
                // wpisów innych hostów (np. "google.com" wpis gdy jestem na facebook.com).
                // Jeśli żaden wpis nie pasuje — pokaż wszystkie.
                val pageHost = intent.getStringExtra("page_host")?.lowercase()?.trim()
                    ?.takeIf { it.isNotBlank() }

                // Matching has three tiers: entries accepted by hostsMatch, then entries with the
                // same baseDomain, then every credential. Only the first tier that is not empty is
                // shown.
                val filtered: List<EntryEntity> = if (pageHost == null) {
                    // Brak domeny — pokaż wszystkie
                    credentials
                } else {
                    // Najpierw wpisy, których host pasuje do hosta strony.
                    val exact = credentials.filter { entry ->
                        val host = com.norlenix.android.util.FaviconCache.hostOf(entry.url)
                        // Entries whose url yields no host never count as a match.
                        host != null && NorleNixAutofillService.hostsMatch(pageHost, host)
                    }
                    if (exact.isNotEmpty()) {
                        // Sortuj: exact host przed base-domain, reszta na końcu.
                        exact.sortedByDescending { entry ->
                            val host = com.norlenix.android.util.FaviconCache.hostOf(entry.url) ?: ""
                            // Ranks an equal host as 2, an equal base domain as 1 and anything
                            // else as 0. sortedByDescending is stable, so entries with the same
                            // rank keep their database order.
                            when {
                                host == pageHost -> 2  // exact host match najwyżej
                                NorleNixAutofillService.baseDomain(host) == NorleNixAutofillService.baseDomain(pageHost) -> 1  // base-domain
                                else -> 0
                            }
                        }
                    } else {
                        // Fallback: base-domain equality
                        val baseMatches = credentials.filter { entry ->
                            val host = com.norlenix.android.util.FaviconCache.hostOf(entry.url)
                            host != null && NorleNixAutofillService.baseDomain(pageHost) == NorleNixAutofillService.baseDomain(host)
                        }
                        // If the base-domain tier is empty as well, the full credential list is
                        // shown.
                        baseMatches.ifEmpty { credentials }  // still no matches -> show all
                    }
                }

                // Copies each entity into AutofillVault.Cred, widening the id to Long.
                val mapped = filtered.map { e ->
                    Item(AutofillVault.Cred(e.id.toLong(), e.name, e.login, e.password, e.url,
                        e.type, e.extraData, e.totpSecret, e.matchType))
                }

                // A missing extra becomes an empty list, which later means no field of that kind
                // gets a value.
                val usernameIds = intent.getParcelableArrayListExtra<android.view.autofill.AutofillId>("username_ids") ?: arrayListOf()
                val passwordIds = intent.getParcelableArrayListExtra<android.view.autofill.AutofillId>("password_ids") ?: arrayListOf()
                runOnUiThread {
                    // An empty result shows the empty state instead of an empty list.
                    if (mapped.isEmpty()) emptyState()
                    else showItems(mapped, usernameIds, passwordIds)
                }
            } catch (e: Exception) {
                // Any failure while reading or filtering is shown as the locked state after it is
                // logged.
                com.norlenix.android.util.SecureLog.e("NorleNixAutofill", "Picker: loading entries failed", e)
                runOnUiThread {
                    showLockedState()
                }
            }
        }
    }

    /**
     * Hides the list and points the open button at a new biometric attempt. The close button still
     * just finishes.
     */
    private fun showRetryState() {
        listView.visibility = View.GONE
        findViewById<TextView>(R.id.panel_subtitle).text = "Uwierzytelnianie przerwane"
        findViewById<TextView>(R.id.panel_close).text = "Anuluj"
        findViewById<TextView>(R.id.panel_open).text = "Spróbuj ponownie"
        findViewById<TextView>(R.id.panel_open).setOnClickListener {
            triggerBiometricUnlock()
        }
    }

    /**
     * The open button now launches the main app and then finishes, leaving the result as
     * cancelled.
     */
    private fun showLockedState() {
        listView.visibility = View.GONE
        findViewById<TextView>(R.id.panel_subtitle).text = "Sejf zablokowany"
        findViewById<TextView>(R.id.panel_close).text = "Anuluj"
        findViewById<TextView>(R.id.panel_open).text = "Odblokuj"
        findViewById<TextView>(R.id.panel_open).setOnClickListener {
            try {
                val launch = packageManager.getLaunchIntentForPackage(packageName)
                if (launch != null) {
                    startActivity(launch)
                }
            } catch (_: Exception) {}
            finish()
        }
    }

    private fun showItems(items: List<Item>, usernameIds: List<android.view.autofill.AutofillId>, passwordIds: List<android.view.autofill.AutofillId>) {
        // Resource id 0 is never inflated by ArrayAdapter, because getView below inflates
        // R.layout.autofill_item itself.
        val adapter = object : ArrayAdapter<Item>(this, 0, items) {
            override fun getView(position: Int, convertView: View?, parent: android.view.ViewGroup): View {
                // A null item gets an empty placeholder view instead of a crash.
                val item = getItem(position)
                    ?: return android.view.View(context)
                // Recycled rows are reused, so every field, the icon included, is set on each call
                // to avoid showing data from an earlier entry.
                val v = convertView ?: layoutInflater.inflate(R.layout.autofill_item, parent, false)
                v.findViewById<TextView>(R.id.autofill_title).text = item.cred.name.ifBlank { "Wpis norleNix" }
                // Card rows parse extraData as CardData JSON. A number ending in 4242 shows "••••
                // 4242", and a parse failure or an empty number shows "Karta".
                if (item.cred.type.lowercase() == "card" && item.cred.extraData.isNotBlank()) {
                    val cardData = try { com.google.gson.Gson().fromJson(item.cred.extraData, com.norlenix.android.model.CardData::class.java) } catch (_: Exception) { null }
                    v.findViewById<TextView>(R.id.autofill_subtitle).text = if (cardData?.cardNumber?.isNotBlank() == true) "•••• ${cardData.cardNumber.takeLast(4)}" else "Karta"
                } else {
                    // Non-card rows show the login, or the url host when the login is blank, or
                    // nothing.
                    v.findViewById<TextView>(R.id.autofill_subtitle).text =
                        item.cred.login.ifBlank { com.norlenix.android.util.FaviconCache.hostOf(item.cred.url) ?: "" }
                }
                // The app icon is set first and is replaced only when FaviconCache already holds a
                // bitmap for the host.
                v.findViewById<ImageView>(R.id.autofill_icon).setImageResource(R.mipmap.ic_launcher)
                com.norlenix.android.util.FaviconCache.cachedBitmap(this@AutofillPickerActivity,
                    com.norlenix.android.util.FaviconCache.hostOf(item.cred.url))?.let {
                    v.findViewById<ImageView>(R.id.autofill_icon).setImageBitmap(it)
                }
                return v
            }
        }
        listView.adapter = adapter
        // A retry after an interrupted prompt hid the list; it shows again with the entries.
        listView.visibility = View.VISIBLE
        // Positions from the click match the adapter's items, so the chosen Cred comes from that
        // same list.
        listView.setOnItemClickListener { _, _, position, _ ->
            val item = adapter.getItem(position) ?: return@setOnItemClickListener
            selectCredential(item.cred, usernameIds, passwordIds)
        }
        // The count covers the entries after filtering, which may be all entries when nothing
        // matched the host.
        findViewById<TextView>(R.id.panel_subtitle).text = "${items.size} pasujących wpisów"
    }

    /**
     * The open button keeps its initial open-the-app action.
     */
    private fun emptyState() {
        findViewById<TextView>(R.id.panel_subtitle).text = "Brak wpisów w sejfie"
        listView.visibility = View.GONE
    }

    /**
     * Cards go to CvcAuthActivity for the result. Everything else ends here with either a dataset
     * or a cancel.
     */
    private fun selectCredential(cred: AutofillVault.Cred, usernameIds: List<android.view.autofill.AutofillId>, passwordIds: List<android.view.autofill.AutofillId>) {
        // Jeśli to karta -> wymagaj CVC przez CvcAuthActivity
        if (cred.type.lowercase() == "card" && cred.extraData.isNotBlank()) {
            // Zapisz referencję do cred żeby pobrać po powrocie z CvcAuthActivity
            pendingCardCred = cred

            // Each group of card field ids is read from this activity's intent and passed on as an
            // ArrayList, empty when the extra is absent.
            val cardNumberIds = intent.getParcelableArrayListExtra<android.view.autofill.AutofillId>("card_number_ids") ?: arrayListOf()
            val cardNameIds = intent.getParcelableArrayListExtra<android.view.autofill.AutofillId>("card_name_ids") ?: arrayListOf()
            val cardExpiryIds = intent.getParcelableArrayListExtra<android.view.autofill.AutofillId>("card_expiry_ids") ?: arrayListOf()
            val cardExpiryMonthIds = intent.getParcelableArrayListExtra<android.view.autofill.AutofillId>("card_expiry_month_ids") ?: arrayListOf()
            val cardExpiryYearIds = intent.getParcelableArrayListExtra<android.view.autofill.AutofillId>("card_expiry_year_ids") ?: arrayListOf()
            val cardCvcIds = intent.getParcelableArrayListExtra<android.view.autofill.AutofillId>("card_cvc_ids") ?: arrayListOf()

            val cvcIntent = android.content.Intent(this, CvcAuthActivity::class.java).apply {
                putExtra(CvcAuthActivity.EXTRA_CARD_DATA, cred.extraData)
                putExtra(CvcAuthActivity.EXTRA_CARD_NAME, cred.name)
                putParcelableArrayListExtra(CvcAuthActivity.EXTRA_CARD_NUMBER_IDS, ArrayList(cardNumberIds))
                putParcelableArrayListExtra(CvcAuthActivity.EXTRA_CARD_NAME_IDS, ArrayList(cardNameIds))
                putParcelableArrayListExtra(CvcAuthActivity.EXTRA_CARD_EXPIRY_IDS, ArrayList(cardExpiryIds))
                putParcelableArrayListExtra(CvcAuthActivity.EXTRA_CARD_EXPIRY_MONTH_IDS, ArrayList(cardExpiryMonthIds))
                putParcelableArrayListExtra(CvcAuthActivity.EXTRA_CARD_EXPIRY_YEAR_IDS, ArrayList(cardExpiryYearIds))
                putParcelableArrayListExtra(CvcAuthActivity.EXTRA_CARD_CVC_IDS, ArrayList(cardCvcIds))
            }
            // The result comes back in onActivityResult under REQUEST_CVC.
            startActivityForResult(cvcIntent, REQUEST_CVC)
            return
        }

        // One presentation view is shared by every value set on this dataset.
        val dataset = Dataset.Builder()
        val presentation = RemoteViews(packageName, R.layout.autofill_item).apply {
            setTextViewText(R.id.autofill_title, cred.name)
            setImageViewResource(R.id.autofill_icon, R.mipmap.ic_launcher)
            setTextViewText(R.id.autofill_subtitle, cred.login)
        }

        // username
        usernameIds.forEach { id ->
            if (cred.login.isNotBlank()) {
                dataset.setValue(id, AutofillValue.forText(cred.login), presentation)
            }
        }
        // password
        passwordIds.forEach { id ->
            if (cred.password.isNotBlank()) {
                dataset.setValue(id, AutofillValue.forText(cred.password), presentation)
            }
        }
        // 2FA — skopiuj bieżący ważny kod TOTP do schowka (z auto-clearem po 30s).
        if (cred.totpSecret.isNotBlank()) {
            try {
                val code = com.norlenix.android.crypto.TotpGenerator.generateCode(cred.totpSecret)
                if (code != null) {
                    com.norlenix.android.util.ClipboardCleaner.copyWithAutoClear(
                        this,
                        code,
                        "norleNix TOTP",
                        30_000L
                    )
                }
            } catch (_: Exception) { }
        }

        // Nothing to fill (say a login without a password on a password-only form): no dataset,
        // the picker closes as cancelled.
        if (!(usernameIds.isNotEmpty() && cred.login.isNotBlank()) && !(passwordIds.isNotEmpty() && cred.password.isNotBlank())) {
            setResult(android.app.Activity.RESULT_CANCELED)
            finish()
            return
        }
        val authResult = dataset.build()
        // Zwracamy gotowy Dataset jako wynik uwierzytelnienia autofill.
        val replyIntent = android.content.Intent().apply {
            // The framework fills the fields from the dataset returned under this extra.
            putExtra(android.view.autofill.AutofillManager.EXTRA_AUTHENTICATION_RESULT, authResult)
        }
        setResult(android.app.Activity.RESULT_OK, replyIntent)
        finish()
    }

    private var pendingCardCred: AutofillVault.Cred? = null

    /**
     * Only REQUEST_CVC is handled. The CvcAuthActivity intent is passed on when it reports OK with
     * data, and anything else becomes RESULT_CANCELED; either way the panel finishes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CVC) {
            if (resultCode == RESULT_OK && data != null) {
                // CvcAuthActivity zwróciła wynik przez setResult(data) — przekaż go dalej bez zmian.
                setResult(RESULT_OK, data)
            } else {
                // Cancel / fail — zwykły RESULT_CANCELED
                setResult(RESULT_CANCELED)
            }
            finish()
        }
    }

    override fun onDestroy() {
        // Cancelling before super stops any database load still running on this destroyed
        // activity.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Wraps a Cred as the adapter's element type.
     */
    data class Item(val cred: AutofillVault.Cred)

    companion object {
        /**
         * Any value works as long as startActivityForResult and onActivityResult use the same one.
         */
        private const val REQUEST_CVC = 200
    }
}
