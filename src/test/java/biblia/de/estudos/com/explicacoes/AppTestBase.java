/*
 * Base for the Robolectric tests of the app. firstRun resets every process-wide state a test can
 * see, then deletes the SQLite file and its -wal and -shm companions, so each test copies the
 * bundled database afresh. restart does the same reset but keeps the file, for tests that simulate
 * a relaunch. The other helpers drive the real flow: opening the database and waiting until it is
 * ready, running the start screen, showing the home screen until its grid fills, and looking up
 * verse ids.
 */
package biblia.de.estudos.com.explicacoes;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatDelegate;

import biblia.de.estudos.com.explicacoes.recebeisaque.AppHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import w1.BibleDatabaseHelper;

/** Every test starts from a first run: no database file, no helper, no preferences. */
public abstract class AppTestBase {

    protected PorquMesmos app;
    protected SharedPreferences prefs;

    @Before
    public void firstRun() throws Exception {
        // restart runs first so that the old helper is closed before its file is deleted.
        restart();
        for (String suffix : new String[] {"", "-wal", "-shm"})
            new File("data/data/biblia.de.estudos.com.explicacoes/databases/bible.db" + suffix).delete();
    }

    /** A new helper, empty preferences and flags; the database file is left as it is. */
    protected void restart() throws Exception {
        // The singleton is swapped through reflection on the static field named instance, so
        // renaming that field breaks every test built on this base.
        Field instance = BibleDatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        BibleDatabaseHelper old = (BibleDatabaseHelper) instance.get(null);
        // Closing the old helper releases the database it held open.
        if (old != null) old.close();
        instance.set(null, null);
        // Night mode, the static flags, the billing stub and the preferences all outlive an
        // activity, and would carry over between tests if not reset.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        PorquMesmos.databaseReady = false;
        PorquMesmos.blessRetries = 0;
        billing.BillingClient.setPurchasedForTest(false);
        app = (PorquMesmos) RuntimeEnvironment.getApplication();
        prefs = AppHelper.INSTANCE.getPreferences(app);
        // commit rather than apply, so the store is already empty when the test continues.
        prefs.edit().clear().commit();
    }

    /** Loaders and AsyncTask run on real threads: idle the main looper until done. */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Waits up to 400 rounds, each advancing the looper clock 25 ms and sleeping 25 ms of real
        // time, about 10 s in all. The sleep lets background threads finish and post their
        // results.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        // A last idle runs whatever the final round posted. The assert then fails the test with
        // "timed out" if the condition still does not hold.
        shadowOf(getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The helper on the copied database, opened. */
    protected BibleDatabaseHelper openDatabase() throws InterruptedException {
        BibleDatabaseHelper db = BibleDatabaseHelper.getInstance(app);
        db.initialize();
        idleUntil(() -> PorquMesmos.databaseReady);
        // acquire runs only after the database is ready, and the test holds that acquisition from
        // then on.
        db.acquire();
        return db;
    }

    /** Runs the launcher's start screen and returns the home screen's intent that it starts. */
    protected Intent launch() throws InterruptedException {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The start screen finishes only right after starting the home screen, so isFinishing
        // marks that the intent is ready.
        idleUntil(() -> splash.get().isFinishing());
        // The intent is returned without starting it, so the caller decides when, and with what
        // changes, to show the home screen.
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    /** A counted launch of the home screen, with its grid loaded. */
    protected SinagoVestib startHome() throws InterruptedException {
        return showHome(launch());
    }

    protected SinagoVestib showHome(Intent intent) throws InterruptedException {
        SinagoVestib home = Robolectric.buildActivity(SinagoVestib.class, intent).setup().get();
        GridView grid = home.findViewById(R.id.oindoutoChefe);
        // The grid fills asynchronously, so the wait ends once the grid holds at least one book.
        idleUntil(() -> grid.getAdapter().getCount() > 0);
        return home;
    }

    protected static String verseId(BibleDatabaseHelper db, int bookNumber, int chapter, int verse) {
        try (Cursor c = db.getVerseCursor(bookNumber, chapter, verse)) {
            // The cursor is read without moving it, so this relies on getVerseCursor returning it
            // already on its row; try-with-resources closes it.
            return c.getString(c.getColumnIndexOrThrow(BibleDatabaseHelper.C_ID));
        }
    }

    protected static Intent next(Activity activity) {
        // Each call takes the next intent from the shadow's queue of started activities, so
        // successive calls return successive starts.
        return shadowOf(activity).getNextStartedActivity();
    }
}
