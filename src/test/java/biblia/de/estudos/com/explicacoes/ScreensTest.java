/*
 * Drives each screen reached from the home screen, SinagoVestib, in Robolectric. A menu item or
 * tap is fired, the intent the home starts is fetched with next and checked, and the target
 * activity is built from that same intent. Data the lists show is first written through
 * BibleDatabaseHelper, so the expected rows follow the sample text pattern that verse rebuilds.
 * Other tests look at side effects instead of screens: preferences, the scheduled alarm,
 * notifications, dialogs, the night-mode default and the font scale.
 */
package biblia.de.estudos.com.explicacoes;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import biblia.de.estudos.com.explicacoes.magnifimeiodia.AjuntaEntrego;
import biblia.de.estudos.com.explicacoes.magnifimeiodia.ChamadEntrara;
import biblia.de.estudos.com.explicacoes.magnifimeiodia.ExpirEnsinav;
import biblia.de.estudos.com.explicacoes.magnifimeiodia.LivraraAguia;
import biblia.de.estudos.com.explicacoes.magnifimeiodia.ObservaHomem;
import biblia.de.estudos.com.explicacoes.magnifimeiodia.ProcedeRecear;
import biblia.de.estudos.com.explicacoes.recebeisaque.AmareMalda;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import billing.BillingClient;
import desterpelo.ContraFalas;
import w1.BibleDatabaseHelper;

/** The screens and actions that the home screen's taps and menu open. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestBase {

    /**
     * Checks that the intent targets the screen class before building it, so an item wired to
     * another activity fails here rather than silently opening the wrong one; setup() takes the
     * activity through create, start and resume.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * clickMenuItem returns false when no handler takes the item, which fails the test before next
     * is asked for the started intent.
     */
    private static Intent menu(SinagoVestib home, int item) {
        assertTrue(shadowOf(home).clickMenuItem(item));
        return next(home);
    }

    /**
     * Idling the main looper runs the work the click posts, such as the dialog listener writing
     * preferences, before the caller asserts.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The verse rows of a list screen: reference, then text. */
    private static String rows(Activity screen) {
        // The list screens put a ListView as the only child of the content frame, so the rows are
        // read from its adapter, with each view built fresh rather than recycled.
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(text(row, R.id.referencia)).append(" | ").append(text(row, R.id.texto));
            // The note and its date are appended only when the note field is not empty, so verse
            // lists give two fields per row and the notes list four.
            if (!text(row, R.id.nota).isEmpty()) rows.append(" | ").append(text(row, R.id.nota)).append(" ").append(text(row, R.id.data));
            rows.append("\n");
        }
        return rows.toString();
    }

    private static String verse(String name, int chapter, int verse) {
        // For example, verse("João", 1, 3) gives "João 1:3 | Texto de exemplo de João 1:3, para
        // leitura e estudo."
        return name + " " + chapter + ":" + verse + " | Texto de exemplo de " + name + " " + chapter + ":" + verse + ", para leitura e estudo.";
    }

    private BibleDatabaseHelper database() {
        BibleDatabaseHelper db = BibleDatabaseHelper.getInstance(app);
        // Tests pair each database() call with release() once their rows are written.
        db.acquire();
        return db;
    }

    @Test
    public void bookScreenListsChaptersAndTheChosenChaptersVerses() throws Exception {
        SinagoVestib home = startHome();
        GridView grid = home.findViewById(R.id.oindoutoChefe);
        // Position 42 of the all-books grid is the 43rd book, João.
        grid.performItemClick(grid.getAdapter().getView(42, null, grid), 42, grid.getItemIdAtPosition(42));
        ChamadEntrara book = open(ChamadEntrara.class, next(home));
        assertEquals("João", book.getTitle().toString());

        GridView chapters = book.findViewById(R.id.capitulos);
        assertEquals(2, chapters.getAdapter().getCount());
        // Position 1 is chapter 2; its verse rows show only the verse number as reference.
        chapters.performItemClick(null, 1, chapters.getItemIdAtPosition(1));
        ListView verses = book.findViewById(R.id.versiculos);
        assertEquals(3, verses.getAdapter().getCount());
        View first = verses.getAdapter().getView(0, null, verses);
        assertEquals("1", text(first, R.id.referencia));
        assertEquals("Texto de exemplo de João 2:1, para leitura e estudo.", text(first, R.id.texto));
    }

    @Test
    public void favoritesListTheBookmarkedVerses() throws Exception {
        SinagoVestib home = startHome();
        BibleDatabaseHelper db = database();
        // Bookmarks are set by book number, 10 for Gênesis and 430 for João.
        db.toggleBookmark(verseId(db, 10, 2, 1));
        db.toggleBookmark(verseId(db, 430, 1, 3));
        db.release();
        assertEquals(verse("Gênesis", 2, 1) + "\n" + verse("João", 1, 3) + "\n",
                rows(open(AjuntaEntrego.class, menu(home, R.id.menu_fav))));
    }

    @Test
    public void highlightedListTheMarkedVersesAndOpenEmptyWithNone() throws Exception {
        SinagoVestib home = startHome();
        // With nothing marked, the screen still opens and lists no rows.
        assertEquals("", rows(open(ProcedeRecear.class, menu(home, R.id.menu_high))));
        BibleDatabaseHelper db = database();
        // 190 is Salmos and 660 Apocalipse, each marked with a different colour.
        db.setVerseMark(verseId(db, 190, 1, 1), R.color.shomicidPassand);
        db.setVerseMark(verseId(db, 660, 2, 2), R.color.natendePerpe);
        db.release();
        assertEquals(verse("Salmos", 1, 1) + "\n" + verse("Apocalipse", 2, 2) + "\n",
                rows(open(ProcedeRecear.class, menu(home, R.id.menu_high))));
    }

    @Test
    public void notesListEachNoteWithVerseAndDate() throws Exception {
        SinagoVestib home = startHome();
        BibleDatabaseHelper db = database();
        // 400 is Mateus. The list keeps Mateus, saved first, ahead of Gênesis, and each note is
        // followed by its date in parentheses.
        db.saveNote(400, 2, 2, "Ler com calma");
        db.saveNote(10, 1, 3, "Rever");
        db.release();
        String rows = rows(open(ExpirEnsinav.class, menu(home, R.id.menu_notes)));
        assertTrue(rows, rows.matches(java.util.regex.Pattern.quote(verse("Mateus", 2, 2) + " | Ler com calma (") + "\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d\\)\n"
                + java.util.regex.Pattern.quote(verse("Gênesis", 1, 3) + " | Rever (") + "\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d\\)\n"));
    }

    @Test
    public void dailyVerseIsTodaysAllDay() throws Exception {
        SinagoVestib home = startHome();
        // The daily intent carries the whole verse as extras: the book name and id, the chapter
        // and verse numbers, the text, the book's chapter count, and from set to daily.
        Intent daily = menu(home, R.id.menu_daily);
        assertEquals("daily", daily.getStringExtra("from"));
        String reference = daily.getStringExtra("b_name") + " " + daily.getIntExtra("c_number", 0) + ":" + daily.getIntExtra("v_number", 0);
        assertTrue(daily.getStringExtra("v_text").contains(reference));
        assertEquals(2, daily.getIntExtra("ChapQuant", 0));
        // b_id must be the id of the same book named in b_name.
        assertEquals(reference, BibleDatabaseHelper.getInstance(app).getBookNameById(daily.getIntExtra("b_id", 0))
                + " " + daily.getIntExtra("c_number", 0) + ":" + daily.getIntExtra("v_number", 0));

        // A second request gives the same verse, and the screen shows the reference and text
        // exactly as passed.
        Intent again = menu(home, R.id.menu_daily);
        assertEquals(daily.getStringExtra("v_text"), again.getStringExtra("v_text"));
        LivraraAguia screen = open(LivraraAguia.class, again);
        assertEquals(reference, text(screen, R.id.referencia));
        assertEquals(daily.getStringExtra("v_text"), text(screen, R.id.texto));
    }

    @Test
    public void randomVerseComesFromTheBlessTable() throws Exception {
        SinagoVestib home = startHome();
        Intent random = menu(home, R.id.menu_random);
        // The random item passes no extras, so the screen chooses the verse itself; the reference
        // it shows must appear in its text.
        assertNull(random.getExtras());
        LivraraAguia screen = open(LivraraAguia.class, random);
        String reference = text(screen, R.id.referencia);
        assertFalse(reference.isEmpty());
        assertTrue(text(screen, R.id.texto).contains(reference));
    }

    @Test
    public void countedLaunchSchedulesTheDailyReminderOnce() throws Exception {
        // One launch schedules one repeating alarm at 8:00 with a daily interval, aimed at
        // ContraFalas, and isAlarm becomes 1.
        startHome();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(ContraFalas.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(1, prefs.getInt("isAlarm", 0));

        // A second launch leaves the count at one.
        startHome();
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void reminderLeavesDailyAndTheHomeOpensItOnce() throws Exception {
        startHome();
        // Fired with the verTime action, the receiver leaves Daily under ExtraData and posts a
        // notification whose content text is a sample verse.
        new ContraFalas().onReceive(app, new Intent("verTime"));
        assertEquals("Daily", prefs.getString("ExtraData", ""));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertTrue(shadowOf(notification).getContentText().toString().startsWith("Texto de exemplo"));

        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SinagoVestib.class.getName(), tapped.getComponent().getClassName());   // the home is alive
        // Building the home from the tapped intent makes it start the daily verse at once, with
        // the notification's text, and empties ExtraData.
        ActivityController<SinagoVestib> home = Robolectric.buildActivity(SinagoVestib.class, tapped).setup();
        Intent daily = next(home.get());
        assertEquals(LivraraAguia.class.getName(), daily.getComponent().getClassName());
        assertEquals("daily", daily.getStringExtra("from"));
        assertEquals(shadowOf(notification).getContentText().toString(), daily.getStringExtra("v_text"));
        assertEquals("", prefs.getString("ExtraData", null));
        // With ExtraData now empty, pausing and resuming starts nothing again.
        home.pause().resume();
        assertNull(next(home.get()));
    }

    @Test
    public void nightModeIsSavedAndTheMenuOffersDayMode() throws Exception {
        SinagoVestib home = startHome();
        // The tap saves modType 2 and sets the app-wide default to MODE_NIGHT_YES; a home built
        // afterwards titles the same item with the day-mode string fherdarVista.
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_night));
        RuntimeEnvironment.setQualifiers("+night");   // as the device applies the night mode
        assertEquals(2, prefs.getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        SinagoVestib night = showHome(new Intent(app, SinagoVestib.class));
        Menu menu = ((Toolbar) night.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        assertEquals(night.getString(R.string.fherdarVista), menu.findItem(R.id.menu_night).getTitle().toString());
    }

    @Test
    public void rateUsOpensTheStorePageAndTitleTapTheRateDialog() throws Exception {
        SinagoVestib home = startHome();
        // The rate item opens the store details page for this package.
        assertEquals("https://play.google.com/store/apps/details?id=biblia.de.estudos.com.explicacoes",
                menu(home, R.id.menu_rateus).getDataString());
        // Tapping the title view shows the rate dialog; its negative button stores rateMeNow 1 and
        // opens nothing.
        home.findViewById(R.id.xviereMesma).performClick();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        press(rate, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, prefs.getInt("rateMeNow", 0));
        assertNull(next(home));
    }

    @Test
    public void toolAndRateDialogsShowOnTheirRunsUntilAnswered() throws Exception {
        // Starting numRun at 1 makes the next launch run 2, which carries the tool tip dialog; run
        // 3 carries the rate question.
        prefs.edit().putInt("numRun", 1).commit();
        startHome();   // run 2: the tool dialog
        AlertDialog tool = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ferramentas_dica), text(tool.getWindow().getDecorView(), android.R.id.message));
        // Positive on the tool dialog stores rateMeTool 1.
        press(tool, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, prefs.getInt("rateMeTool", 0));

        SinagoVestib third = startHome();   // run 3: the rate dialog
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.avaliar_pergunta), text(rate.getWindow().getDecorView(), android.R.id.message));
        // Positive on the rate dialog stores rateMeNow 1 and opens the store page.
        press(rate, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, prefs.getInt("rateMeNow", 0));
        assertTrue(next(third).getDataString().endsWith("id=biblia.de.estudos.com.explicacoes"));

        startHome();   // run 4: no tool dialog any more
        startHome();   // run 5: no rate dialog any more
        // Neither later run opens a dialog, so the latest dialog is still the one from run 3.
        assertSame(rate, ShadowDialog.getLatestDialog());
    }

    @Test
    public void moreAppsFeedbackAndShareStartTheirIntents() throws Exception {
        SinagoVestib home = startHome();
        // More apps is a plain view of the xseguintArran link.
        Intent more = menu(home, R.id.menu_more);
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals(home.getString(R.string.xseguintArran), more.getDataString());

        // Feedback and share come wrapped in chooser intents, with the real intent under
        // EXTRA_INTENT; feedback is an email to the boprobVauys address with the package name in
        // the subject.
        Intent feedback = menu(home, R.id.menu_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", feedback.getType());
        assertEquals(home.getString(R.string.boprobVauys), feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Comentários: biblia.de.estudos.com.explicacoes", feedback.getStringExtra(Intent.EXTRA_SUBJECT));

        Intent share = menu(home, R.id.menu_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        // The shared text ends with the store link for this package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=biblia.de.estudos.com.explicacoes"));
    }

    @Test
    public void settingsShowTheReminderTimeAndPermissionMirrors() throws Exception {
        SinagoVestib home = startHome();
        // The settings screen hosts a PreferenceFragmentCompat in the content frame.
        AmareMalda settings = open(AmareMalda.class, menu(home, R.id.menu_settings));
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // The reminder time reads 8:00, the same hour the alarm is set for, and all three
        // permission mirrors start unchecked.
        assertEquals("8:00", ((EditTextPreference) fragment.findPreference("verTime")).getText());
        for (String mirror : new String[] {"pref_perm_location", "pref_perm_state", "pref_perm_overlay"})
            assertFalse(((CheckBoxPreference) fragment.findPreference(mirror)).isChecked());
    }

    @Test
    public void removeAdsOffersTheProductAndBillingAnswersUnpaid() throws Exception {
        SinagoVestib home = startHome();
        // The purchase screen starts as pending, and a buy tap is declined here, leaving
        // adsRemoved false.
        ObservaHomem purchase = open(ObservaHomem.class, menu(home, R.id.menu_ads));
        assertEquals(app.getString(R.string.pacordaTorne), text(purchase, R.id.produto));
        assertEquals(app.getString(R.string.compra_pendente), text(purchase, R.id.estado));
        purchase.findViewById(R.id.comprar).performClick();
        assertEquals(app.getString(R.string.compra_recusada), text(purchase, R.id.estado));
        assertFalse(prefs.getBoolean("adsRemoved", false));

        // After setPurchasedForTest(true), reopening the screen reports the purchase as done and
        // sets adsRemoved.
        BillingClient.setPurchasedForTest(true);
        purchase = open(ObservaHomem.class, menu(home, R.id.menu_ads));
        assertEquals(app.getString(R.string.compra_feita), text(purchase, R.id.estado));
        assertTrue(prefs.getBoolean("adsRemoved", false));
    }

    @Test
    public void storeAndVideoShowAndOpenTheirLinks() throws Exception {
        SinagoVestib home = startHome();
        Menu menu = ((Toolbar) home.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        // Both items are visible in the toolbar menu, and each opens its own link, feature_str or
        // feature_vid.
        assertTrue(menu.findItem(R.id.menu_store).isVisible());
        assertTrue(menu.findItem(R.id.menu_video).isVisible());
        assertEquals(app.getString(R.string.feature_str), menu(home, R.id.menu_store).getDataString());
        assertEquals(app.getString(R.string.feature_vid), menu(home, R.id.menu_video).getDataString());
    }

    @Test
    public void fontSizeScalesTheTextOnResume() throws Exception {
        // A fontSize of 2 gives a fontScale of 1.2 once the home is running.
        prefs.edit().putInt("fontSize", 2).commit();
        SinagoVestib home = startHome();
        assertEquals(1.2f, home.getResources().getConfiguration().fontScale, 0.001f);
    }
}
