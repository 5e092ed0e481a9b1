/*
 * Tests the home-screen widget under Robolectric: the provider's onUpdate, the rows
 * WidgetService's factory builds, and the copy broadcast. A stand-alone AppWidgetManager subclass
 * captures the RemoteViews that onUpdate sends; these are inflated with a handler that fires each
 * pending intent, so taps reach the app as they would from a launcher. The factory helper calls
 * onCreate, then onDataSetChanged, before count and rows are read. Entries are inserted through
 * the DAO directly, and the lock state and database are reset both before and after each test.
 */
package com.norlenix.android.widget

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsAdapter
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.norlenix.android.MainActivity
import com.norlenix.android.R
import com.norlenix.android.crypto.VaultSession
import com.norlenix.android.data.local.EntryEntity
import com.norlenix.android.data.local.NorleNixDatabase
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home-screen widget: what onUpdate sends, the rows WidgetService gives, the copy button's broadcast. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Null when the clipboard holds no clip.
     */
    private val clipboard get() = app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString()

    @Before @After fun reset() { VaultSession.lock(); NorleNixDatabase.closeInstance() }

    /**
     * insertEntry returns the new row id as a Long; it is narrowed to Int, the type the copy extra
     * carries.
     */
    private fun add(vararg e: EntryEntity) = runBlocking { e.map { NorleNixDatabase.getInstance(app).entryDao().insertEntry(it).toInt() } }
    /**
     * Advances the main looper's clock by the given time and runs whatever falls due; zero runs
     * only what is already queued.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private fun factory(intent: Intent = Intent()) =
        Robolectric.buildService(WidgetService::class.java, intent).create().get().onGetViewFactory(intent).apply { onCreate(); onDataSetChanged() }

    // The copy broadcast as the row's button sends it; the manifest's receiver gets it.
    private fun copy(entryId: Int?) {
        // An explicit intent to the widget class; the id extra is added only when given, so null
        // tests a tap without one.
        app.sendBroadcast(Intent(app, NorleNixWidget::class.java).setAction(NorleNixWidget.ACTION_COPY_PASSWORD)
            .apply { entryId?.let { putExtra(NorleNixWidget.EXTRA_ENTRY_ID, it) } })
        idle()
    }

    @Test
    fun widgetListsEntriesAndCopiesPassword() {
        add(EntryEntity(name = "Bank", login = "jan", password = "s3cret"), EntryEntity(name = "", password = "x"), EntryEntity(name = "Empty"))
        // Unlocks with a raw data key, without any password step.
        VaultSession.unlockWithDataKey(ByteArray(32) { 1 })

        // The launcher's side: it shows what onUpdate sends, binds the list's service and sends what a tap fills in.
        var sent: RemoteViews? = null
        var changed = 0
        val launcher = object : AppWidgetManager(app, null) {
            // Only widget 7, the id passed to onUpdate below, is captured.
            override fun updateAppWidget(id: Int, views: RemoteViews) { if (id == 7) sent = views }
            override fun notifyAppWidgetViewDataChanged(ids: IntArray, viewId: Int) { changed = viewId }
        }
        NorleNixWidget().onUpdate(app, launcher, intArrayOf(7))
        assertEquals(R.id.widget_list, changed)
        // Sends the tapped view's pending intent with the fill-in intent and launch options, and
        // reports the tap as handled.
        val taps = RemoteViews.InteractionHandler { v, pi, response -> pi.send(app, 0, response.getLaunchOptions(v).first); true }
        val view = sent!!.apply(app, AppWidgetHostView(app), taps)
        view.findViewById<View>(R.id.widget_title).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        val list = view.findViewById<ListView>(R.id.widget_list)
        // The factory gets the same service intent the list adapter was bound with, extras
        // included.
        val rowViews = factory((list.adapter as RemoteViewsAdapter).remoteViewsServiceIntent).let { f ->
            (0 until f.count).map { f.getViewAt(it).apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(app, list, taps) }
        }
        // The nameless entry shows the placeholder texts and comes before Bank; the entry without
        // a password gives no row.
        assertEquals(listOf("Bez nazwy" to "—", "Bank" to "jan"), rowViews.map {
            it.findViewById<TextView>(R.id.widget_entry_name).text.toString() to it.findViewById<TextView>(R.id.widget_entry_login).text.toString()
        })
        // The rows go into the list, as the launcher's adapter puts them, and Bank's copy button is tapped.
        list.adapter = object : BaseAdapter() {
            override fun getCount() = rowViews.size
            override fun getItem(p: Int) = rowViews[p]
            override fun getItemId(p: Int) = p.toLong()
            override fun getView(p: Int, v: View?, parent: ViewGroup) = rowViews[p]
        }
        // The rows must be laid out as children of the list, so their fill-in clicks resolve
        // against the list's pending-intent template.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 400, 800)
        // Index 1 is Bank's row.
        rowViews[1].findViewById<View>(R.id.widget_entry_copy).performClick()
        idle()
        assertEquals("s3cret", clipboard)
        idle(30)
        // Within 30 seconds the clip is replaced by empty text, not removed, so the value is ""
        // rather than null.
        assertEquals("", clipboard)
    }

    @Test
    fun rowsAndCopyFollowTheLockAndTheEntryId() {
        // Names are zero-padded (E00 to E20) so they sort in insertion order; the 21 row ids are
        // kept for the copy taps.
        val ids = add(*Array(21) { EntryEntity(name = "E%02d".format(it), password = "p$it") })
        // Locked: no rows, and a copy tap opens the app instead.
        assertEquals(0, factory().count)
        copy(ids[0])
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        // The app is opened from a receiver, not an activity, so the intent needs NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        assertNull(clipboard)

        VaultSession.unlockWithDataKey(ByteArray(32) { 1 })
        // 21 entries yield 20 rows: the list is capped.
        assertEquals(20, factory().count)
        // Unlocked: a tap without an id, or with one no entry has, copies nothing and opens nothing.
        copy(null)
        copy(9999)
        assertNull(clipboard)
        assertNull(shadowOf(app).nextStartedActivity)
        // The 21st entry has no row, yet its id still copies: the receiver looks the id up, not
        // the rows shown.
        copy(ids[20])
        assertEquals("p20", clipboard)
    }
}
