/*
 * Autofill under Robolectric, which runs no autofill system: the test builds the system's side as the system would.
 * The AssistStructure comes from a real Activity's view hierarchy through AssistStructure's own (hidden) constructor,
 * its root reporting the page's web domain as a WebView does; FillRequest, FillContext, SaveRequest, FillCallback and
 * SaveCallback come from their hidden constructors, the system's binder callbacks (IFillCallback, ISaveCallback)
 * stood in by objects that keep what they get. The picker starts by sending the response's IntentSender. The
 * biometric prompt is Robolectric's (ShadowBiometricPrompt); the test hands its callback the authenticated cipher.
 */
package com.norlenix.android.autofill

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.assist.AssistStructure
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import android.os.IBinder
import android.os.ICancellationSignal
import android.os.Looper
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.service.autofill.ISaveCallback
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.ViewStructure
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.norlenix.android.MainActivity
import com.norlenix.android.R
import com.norlenix.android.autofill.NorleNixAutofillService.Companion.baseDomain
import com.norlenix.android.autofill.NorleNixAutofillService.Companion.hostsMatch
import com.norlenix.android.crypto.AutofillKeyStore
import com.norlenix.android.crypto.BiometricKeyStore
import com.norlenix.android.crypto.VaultSession
import com.norlenix.android.data.local.EntryEntity
import com.norlenix.android.data.local.NorleNixDatabase
import com.norlenix.android.model.CardData
import com.norlenix.android.util.SettingsPrefs
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
class AutofillTest {
    companion object {
        /**
         * Installed once for the whole class, before any test creates a vault or enables the
         * autofill or biometric key.
         */
        @BeforeClass @JvmStatic fun keyStore() = AndroidKeyStoreStub.install()
    }

    /**
     * The rule launches no activity; the save test starts MainActivity itself with
     * ActivityScenario, and the rule then finds that activity's compose nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Runs both before and after each test, so no test starts with an unlocked session or with a
     * database instance left open by another test.
     */
    @Before @After fun reset() {
        VaultSession.lock()
        NorleNixDatabase.closeInstance()
    }

    /** A form in a real activity; its root reports [domain] as its page's web domain. */
    private fun structure(domain: String?, fields: (Context) -> List<View>): Pair<AssistStructure, List<View>> {
        // setup() takes the activity through its lifecycle to resumed, so the form's views sit in
        // a real window when the structure is captured.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val views = fields(activity)
        // super runs first so the child fields are still reported. The web domain is then added
        // only when one is given; a null domain yields a form with no page host, which the last
        // check of the field-detection test uses.
        val root = object : LinearLayout(activity) {
            override fun onProvideAutofillStructure(structure: ViewStructure, flags: Int) {
                super.onProvideAutofillStructure(structure, flags)
                if (domain != null) structure.setWebDomain(domain)
            }
        }.apply { importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES }
        views.forEach { root.addView(it) }
        activity.setContentView(root)
        // Idling the main looper lets layout and any posted work finish before the hierarchy is
        // snapshotted.
        shadowOf(Looper.getMainLooper()).idle()
        // The views are returned with the structure, so tests can compare the service's ids
        // against each view's autofillId.
        return AssistStructure(activity, true, 0) to views
    }

    /**
     * The autofill hint is set only when one is passed; fields made without one have to be
     * recognised by their hint text or their input type.
     */
    private fun field(ctx: Context, hint: String? = null, type: Int = InputType.TYPE_CLASS_TEXT, text: String = "") =
        EditText(ctx).apply { inputType = type; if (hint != null) setAutofillHints(hint); setText(text) }

    private val passwordType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    /**
     * The username field carries an autofill hint, but the password field has none, so it can be
     * found only through its password input type.
     */
    private val loginForm: (Context) -> List<View> = { listOf(field(it, View.AUTOFILL_HINT_USERNAME), field(it, type = passwordType)) }
    /**
     * The order of these fields is the order of values that dataset() returns in the card tests:
     * number, name, expiry date, month, year, security code.
     */
    private val cardForm: (Context) -> List<View> = { ctx ->
        listOf(View.AUTOFILL_HINT_CREDIT_CARD_NUMBER, "cc-name", View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_DATE,
            View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_MONTH, View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_YEAR,
            View.AUTOFILL_HINT_CREDIT_CARD_SECURITY_CODE).map { field(ctx, it) }
    }

    /**
     * The response is read as soon as onFillRequest returns, so only an answer given during that
     * call is seen. A service failure throws from onFailure and fails the test. A null result
     * means the service found nothing to fill.
     */
    private fun fill(structure: AssistStructure, focused: View): FillResponse? {
        var response: FillResponse? = null
        val system = object : IFillCallback {
            override fun onCancellable(cancellation: ICancellationSignal?) {}
            override fun onSuccess(r: FillResponse?) { response = r }
            override fun onFailure(requestId: Int, message: CharSequence?) = throw AssertionError("$message")
            override fun asBinder(): IBinder? = null
        }
        // The single FillContext's focused id is the given view. Request id 1 is also the id
        // passed to FillCallback below.
        val request = FillRequest(1, arrayListOf(FillContext(1, structure, focused.autofillId)), emptyList(), null, 0, null, null)
        Robolectric.setupService(NorleNixAutofillService::class.java).onFillRequest(request, CancellationSignal(), FillCallback(system, 1))
        return response
    }

    /** Sends the authentication as the system does; returns the intent that starts the picker. */
    private fun FillResponse.startPicker(): Intent {
        (authentication as RoboIntentSender).sendIntent(app, 0, Intent(), null, null)
        // nextStartedActivity removes the intent from Robolectric's queue, so each call returns
        // the next activity started.
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Focuses the first field of the form, which is the username field in loginForm and the card
     * number field in cardForm.
     */
    private fun pickerIntent(domain: String, fields: (Context) -> List<View>) =
        structure(domain, fields).let { (s, views) -> fill(s, views[0])!!.startPicker() }

    private fun login(login: String, host: String, totp: String = "") =
        EntryEntity(name = host, login = login, password = "$login-pass", url = "https://$host", totpSecret = totp)

    /**
     * The session stays unlocked after createVault, so a picker started next shows the list at
     * once. The entries go straight into the DAO, blocking until each insert ends.
     */
    private fun unlockedVaultWith(vararg entries: EntryEntity) {
        VaultSession.createVault(app, "master-pass")
        runBlocking { entries.forEach { NorleNixDatabase.getInstance(app).entryDao().insertEntry(it) } }
    }

    /** Starts the picker and waits until it shows its list or state (it loads off the main thread). */
    private fun picker(intent: Intent, prompt: () -> Unit = {}): Pair<Activity, ListView> {
        val activity = Robolectric.buildActivity(AutofillPickerActivity::class.java, intent).setup().get()
        // Window focus is delivered by hand, as a window shown on screen would receive it.
        activity.onWindowFocusChanged(true)
        shadowOf(Looper.getMainLooper()).idle()
        // The prompt action runs only after the looper has idled, so the biometric session the
        // picker opened already exists when its callback is fetched.
        prompt()
        val subtitle = activity.findViewById<TextView>(R.id.panel_subtitle)
        // An empty subtitle means the picker has not finished loading; any later text, whether the
        // list's or a lock message, ends the wait.
        awaitMain { subtitle.text.isNotEmpty() }
        return activity to activity.findViewById(R.id.panel_list)
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper each time so results posted from
     * background threads get delivered. On timeout it returns quietly and leaves the next
     * assertion to fail.
     */
    private fun awaitMain(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun ListView.logins() = (0 until adapter.count).map { (adapter.getItem(it) as AutofillPickerActivity.Item).cred.login }

    /**
     * associate keeps the dataset's field order, so values.toList() follows the form order. A
     * duplicate id would keep only its last value.
     */
    private fun Activity.dataset(): Map<AutofillId, String> {
        val d = shadowOf(this).resultIntent.getParcelableExtra<Dataset>(AutofillManager.EXTRA_AUTHENTICATION_RESULT)!!
        return d.fieldIds.zip(d.fieldValues).associate { (id, v) -> id to v.textValue.toString() }
    }

    /**
     * Answers the prompt as the system does after a good fingerprint. ShadowBiometricPrompt's own success drops the
     * CryptoObject, so its session's callback gets a result holding the authenticated cipher.
     */
    private fun authenticateWithCrypto() = promptCallback().onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(
        BiometricPrompt.CryptoObject(BiometricKeyStore.decryptCipher(app)!!), BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))

    /**
     * The private static method both returns and clears the current prompt session, so each call
     * uses up the one prompt the picker opened.
     */
    private fun promptCallback(): BiometricPrompt.AuthenticationCallback {
        val session = ShadowBiometricPrompt::class.java.getDeclaredMethod("requireAndClearCurrentSession")
            .apply { isAccessible = true }.invoke(null)
        return session.javaClass.getDeclaredField("callback").apply { isAccessible = true }.get(session) as BiometricPrompt.AuthenticationCallback
    }

    /** Starts CvcAuthActivity with [intent] and submits each code. */
    private fun cvc(intent: Intent, vararg codes: String): Activity {
        val activity = Robolectric.buildActivity(CvcAuthActivity::class.java, intent).setup().get()
        // Walks the window's view tree one level at a time; ifEmpty(null) ends the sequence at the
        // first level with no children.
        val views = generateSequence(listOf(activity.window.decorView)) { level ->
            level.flatMap { v -> if (v is ViewGroup) (0 until v.childCount).map(v::getChildAt) else emptyList() }.ifEmpty { null }
        }.flatten().toList()
        // single() fails the test unless the screen has exactly one text field and exactly one
        // button with that text.
        val input = views.filterIsInstance<EditText>().single()
        val submit = views.filterIsInstance<Button>().single { it.text == "Potwierdź" }
        // Each code is typed and submitted in turn, as a user retrying after a rejected code.
        codes.forEach { input.setText(it); submit.performClick() }
        return activity
    }

    // --- jobs ---

    @Test
    fun fillRequestAnswersWithAuthenticationThatStartsThePicker() {
        val (structure, views) = structure("login.example.com", loginForm)
        val response = fill(structure, views[0])!!
        val ids = views.map { it.autofillId }
        // Every field of the form is covered by the authentication. Only the password field is
        // required for a save.
        assertEquals(ids.toSet(), response.authenticationIds.toSet())
        assertEquals(listOf(ids[1]), response.saveInfo!!.requiredIds.toList())

        val started = response.startPicker()
        assertEquals(AutofillPickerActivity::class.java.name, started.component!!.className)
        assertEquals("login.example.com", started.getStringExtra("page_host"))
        // No vault exists after reset, so the fill request reports the vault as locked.
        assertTrue(started.getBooleanExtra("locked", false))
        assertEquals(listOf(ids[0]), started.getParcelableArrayListExtra<AutofillId>("username_ids"))
        assertEquals(listOf(ids[1]), started.getParcelableArrayListExtra<AutofillId>("password_ids"))
    }

    @Test
    fun pickerListsTheSitesEntriesAndFillsTheChosenOne() {
        // Only alice's url matches example.com. Bob's url is on another domain, and carl is kept
        // for the password-only case below.
        unlockedVaultWith(login("alice", "example.com", totp = "JBSWY3DPEHPK3PXP"), login("bob", "other.org"),
            EntryEntity(name = "carl", login = "carl", url = "https://pass.example"))
        val intent = pickerIntent("example.com", loginForm)
        val (activity, list) = picker(intent)
        assertEquals(listOf("alice"), list.logins())

        // performItemClick with a null view acts as a tap on row 0.
        list.performItemClick(null, 0, 0)
        val user = intent.getParcelableArrayListExtra<AutofillId>("username_ids")!!.single()
        val pass = intent.getParcelableArrayListExtra<AutofillId>("password_ids")!!.single()
        assertEquals(mapOf(user to "alice", pass to "alice-pass"), activity.dataset())
        // Alice has a TOTP secret, so choosing her also leaves a six-digit code on the clipboard.
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertTrue(Regex("\\d{6}").matches(clip))

        // A login without a password on a password-only form: nothing to fill, the picker closes as cancelled.
        val (passwordOnly, carl) = picker(pickerIntent("pass.example") { listOf(field(it, type = passwordType)) })
        // Carl is still listed, but his entry has nothing for the single password field, so
        // picking him fills nothing.
        assertEquals(listOf("carl"), carl.logins())
        carl.performItemClick(null, 0, 0)
        assertTrue(passwordOnly.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(passwordOnly).resultCode)
    }

    @Test
    fun cardAsksForItsCvcWithThreeTriesAndATimeoutThenFills() {
        // With expiry month "07" and year "2027", the date field later receives "07/27" and the
        // year field "27".
        val card = CardData(cardholderName = "Ala Kot", cardNumber = "4111111111111111", expiryMonth = "07", expiryYear = "2027", cvv = "123")
        unlockedVaultWith(EntryEntity(name = "Visa", type = "card", extraData = Gson().toJson(card)))
        val (picker, list) = picker(pickerIntent("shop.example.com", cardForm))
        list.performItemClick(null, 0, 0)
        // The card opens the code check for a result. The same intent starts the three separate
        // runs below.
        val cvcIntent = shadowOf(picker).nextStartedActivityForResult.intent

        // Three wrong codes in a row use up all the tries, and the activity closes as cancelled.
        val wrong = cvc(cvcIntent, "000", "111", "222")
        assertTrue(wrong.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wrong).resultCode)

        val idle = cvc(cvcIntent)
        // Moves the looper clock on by 60 seconds with no code entered, which is long enough for
        // the code check to time out and cancel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(idle.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(idle).resultCode)

        // One wrong code followed by the right one stays within the three tries and ends with
        // RESULT_OK.
        val right = cvc(cvcIntent, "999", "123")
        assertEquals(Activity.RESULT_OK, shadowOf(right).resultCode)
        assertEquals(listOf("4111111111111111", "Ala Kot", "07/27", "07", "27", "123"), right.dataset().values.toList())
        // Returning the code check's result to the picker makes the picker answer with the same
        // dataset.
        shadowOf(picker).receiveResult(cvcIntent, Activity.RESULT_OK, shadowOf(right).resultIntent)
        assertEquals(right.dataset(), picker.dataset())
    }

    @Test
    fun saveRequestNotificationOpensTheAddScreenPrefilledAfterUnlock() {
        VaultSession.createVault(app, "master-pass")
        // Locking after creation means the notification's screen can be used only after the master
        // password is entered.
        VaultSession.lock()
        val (structure, views) = structure("example.com") {
            listOf(field(it, View.AUTOFILL_HINT_USERNAME, text = "alice"), field(it, type = passwordType, text = "alice-pass"))
        }
        var saved = false
        val system = object : ISaveCallback {
            override fun onSuccess(intentSender: IntentSender?) { saved = true }
            override fun onFailure(message: CharSequence?) = throw AssertionError("$message")
            override fun asBinder(): IBinder? = null
        }
        // SaveCallback is built reflectively around the recording ISaveCallback, so saved turns
        // true only if the service reports success.
        val callback = SaveCallback::class.java.getDeclaredConstructor(ISaveCallback::class.java)
            .apply { isAccessible = true }.newInstance(system)
        // The request focuses the password field of a form that already holds the typed login and
        // password.
        Robolectric.setupService(NorleNixAutofillService::class.java)
            .onSaveRequest(SaveRequest(arrayListOf(FillContext(1, structure, views[1].autofillId)), null, null), callback)
        assertTrue(saved)

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // Opens MainActivity with the intent stored in the notification's PendingIntent, as a tap
        // on the notification would.
        ActivityScenario.launch<MainActivity>(shadowOf(notification.contentIntent).savedIntent).use {
            compose.onNodeWithText("Hasło główne").performTextInput("master-pass")
            compose.onNodeWithText("Odblokuj").performClick()
            // Waits up to 20 s after unlocking for the add screen to show the saved login filled
            // in.
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("alice")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Wpis").assertExists()
            // Saved; the next add form opens blank.
            compose.onNodeWithText("Zapisz").performClick()
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Dodaj")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Dodaj").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Wpis").assertExists()
            // The new form shows neither the login nor the host, so the prefilled values are
            // applied only once.
            assertTrue(compose.onAllNodes(hasText("alice") or hasText("example.com")).fetchSemanticsNodes().isEmpty())
        }
    }

    // --- rules ---

    @Test
    fun hostsMatchSameOrSubdomainAndBaseDomainIsTheLastTwoLabels() {
        // A match holds in either direction, whichever host is the subdomain of the other.
        assertTrue(hostsMatch("login.example.com", "example.com") && hostsMatch("example.com", "login.example.com"))
        assertTrue(hostsMatch("www.example.com", "example.com"))
        // A bare suffix without a dot boundary does not match, and neither do two sibling
        // subdomains.
        assertFalse(hostsMatch("notexample.com", "example.com") || hostsMatch("a.example.com", "b.example.com"))
        // Four labels shrink to the last two: "a.login.example.com" gives "example.com".
        assertEquals("example.com", baseDomain("a.login.example.com"))
    }

    @Test
    fun pickerPutsTheExactHostFirstAndFallsBackToTheBaseDomain() {
        unlockedVaultWith(login("alice", "example.com"), login("carol", "login.example.com"),
            login("dave", "shop.example.com"), login("erin", "login.other.org"))
        assertEquals(listOf("carol", "alice"), picker(pickerIntent("www.login.example.com", loginForm)).second.logins())
        // No entry matches "shop.other.org" itself, so the list falls back to its base domain,
        // "other.org", which brings in erin's "login.other.org".
        assertEquals(listOf("erin"), picker(pickerIntent("shop.other.org", loginForm)).second.logins())
    }

    @Test
    fun lockedPickerOpensWithTheAutofillKeyOrTheBiometricPromptElseStaysLocked() {
        unlockedVaultWith(login("alice", "example.com"))
        // The data key is taken while the vault is unlocked, so it can be enrolled for autofill
        // and biometrics after locking.
        val key = VaultSession.currentDataKey()!!
        VaultSession.lock()
        val intent = pickerIntent("example.com", loginForm)
        // With no autofill key and no biometric key set up, the picker stays on the locked
        // message.
        assertEquals("Sejf zablokowany", picker(intent).first.findViewById<TextView>(R.id.panel_subtitle).text)

        AutofillKeyStore.enable(app, key)
        SettingsPrefs.setAlwaysUnlockedAutofill(app, true)
        // The autofill key together with the always-unlocked setting opens the list with no
        // prompt.
        assertEquals(listOf("alice"), picker(intent).second.logins())

        VaultSession.lock()
        SettingsPrefs.setAlwaysUnlockedAutofill(app, false)
        // With always-unlocked turned off, only the biometric key remains, so the list shows only
        // after the prompt succeeds.
        BiometricKeyStore.finishEnable(app, key, BiometricKeyStore.encryptCipher())
        assertEquals(listOf("alice"), picker(intent) { authenticateWithCrypto() }.second.logins())

        // The system cancels the prompt: a retry that succeeds shows the list.
        VaultSession.lock()
        // A cancelled prompt leaves the picker on its interrupted message instead of closing it.
        val (retried, list) = picker(intent) { promptCallback().onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "") }
        assertEquals("Uwierzytelnianie przerwane", retried.findViewById<TextView>(R.id.panel_subtitle).text)
        // The open button starts a new prompt; idling lets that prompt's session be created before
        // it is answered.
        retried.findViewById<TextView>(R.id.panel_open).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        authenticateWithCrypto()
        // The adapter is set only once the unlock succeeds, so its presence marks the list as
        // loaded.
        awaitMain { list.adapter != null }
        assertEquals(listOf("alice"), list.logins())
        assertEquals(View.VISIBLE, list.visibility)
    }

    @Test
    fun fieldsAreFoundByHintTextAndInputTypeButNotInButtonsOrOtherFields() {
        // The first five views should be found: a "Login" hint text, an email input type, a
        // "Hasło" hint text, a numeric password type and a cc-exp-month autofill hint. The
        // "Szukaj" field and the Button carrying a "Login" hint should be skipped.
        val (structure, v) = structure("example.com") { ctx -> listOf(
            field(ctx).apply { hint = "Login" }, field(ctx, type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
            field(ctx).apply { hint = "Hasło" }, field(ctx, type = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD),
            field(ctx, "cc-exp-month"), field(ctx).apply { hint = "Szukaj" }, Button(ctx).apply { hint = "Login" }) }
        val response = fill(structure, v[0])!!
        // Only the five recognised fields are covered by the authentication.
        assertEquals(5, response.authenticationIds.size)
        val started = response.startPicker()
        fun ids(kind: String) = started.getParcelableArrayListExtra<AutofillId>("${kind}_ids")
        assertEquals(listOf(v[0], v[1]).map { it.autofillId }, ids("username"))
        assertEquals(listOf(v[2], v[3]).map { it.autofillId }, ids("password"))
        assertEquals(listOf(v[4].autofillId), ids("card_expiry_month"))
        // A form holding only the "Szukaj" field and no web domain gets no response at all.
        assertNull(structure(null) { listOf(field(it).apply { hint = "Szukaj" }) }.let { (s, w) -> fill(s, w[0]) })
    }

    @Test
    fun cardExpiryFillsMonthAloneButNeverYearAlone() {
        // Reuses the picker's extras, including the field ids, but sends them to the code check,
        // so each call below can supply its own card data.
        val intent = Intent(pickerIntent("shop.example.com", cardForm)).setClass(app, CvcAuthActivity::class.java)
        fun filled(month: String, year: String) = cvc(Intent(intent).putExtra(CvcAuthActivity.EXTRA_CARD_DATA,
            Gson().toJson(CardData(cardNumber = "4111", expiryMonth = month, expiryYear = year, cvv = "1"))), "1").dataset().values.toList()
        // number, expiry, month, year, cvc: the form's order, each kind left out when it has no value
        assertEquals(listOf("4111", "07", "07", "1"), filled("07", ""))
        // A month with no year fills both the expiry date and month fields with "07" and leaves
        // the year field out. A year with no month gives a single "27", the last two digits of
        // "2027", between the number and the code.
        assertEquals(listOf("4111", "27", "1"), filled("", "2027"))
    }
}
