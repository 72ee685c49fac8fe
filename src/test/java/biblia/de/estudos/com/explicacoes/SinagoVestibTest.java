/*
 * Checks the home screen, SinagoVestib, in Robolectric: the launch that copies the database, the
 * book grid and its three tabs, swipes between tabs, opening a book, the exit dialog, and ads and
 * analytics. The grid's adapter count tells which tab is shown: 66, 39 or 27 for all, old and new
 * books. Counts after a tab tap or swipe are awaited through idleUntil rather than read at once.
 */
package biblia.de.estudos.com.explicacoes;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;

import biblia.de.estudos.com.explicacoes.magnifimeiodia.ChamadEntrara;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SinagoVestibTest extends AppTestBase {

    /**
     * The number of books the grid's adapter holds right now.
     */
    private static int books(SinagoVestib home) {
        return ((GridView) home.findViewById(R.id.oindoutoChefe)).getAdapter().getCount();
    }

    /**
     * Waits for the expected count so the test never reads the grid before a tab or swipe has
     * refilled it.
     */
    private static void waitForBooks(SinagoVestib home, int count) throws InterruptedException {
        idleUntil(() -> books(home) == count);
    }

    @Test
    public void launcherCopiesDatabaseAndOpensHomeGrid() throws Exception {
        // launch yields the intent for the home with Ref set to Splash, and by then the database
        // file is on disk.
        Intent intent = launch();
        assertEquals(SinagoVestib.class.getName(), intent.getComponent().getClassName());
        assertEquals("Splash", intent.getStringExtra("Ref"));
        assertTrue(new File("data/data/biblia.de.estudos.com.explicacoes/databases/bible.db").exists());

        SinagoVestib home = showHome(intent);
        assertEquals(66, books(home));
        // The first home run records numRun as 1.
        assertEquals(1, prefs.getInt("numRun", 0));
        GridView grid = home.findViewById(R.id.oindoutoChefe);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < grid.getCount(); i++) {
            Cursor book = (Cursor) grid.getItemAtPosition(i);
            // Each grid item is a cursor row whose name column is nombre.
            shown.append(i == 0 ? "" : ", ").append(book.getString(book.getColumnIndexOrThrow("nombre")));
        }
        System.out.println("Home screen, all books tab: " + shown);
        assertTrue(shown.toString().startsWith("Gênesis, Êxodo"));
    }

    @Test
    public void tabsAndSwipesChangeTheBooks() throws Exception {
        SinagoVestib home = startHome();
        home.findViewById(R.id.hdiscerAchar).performClick();
        // hdiscerAchar shows the 39 old books and nalgueFizeres the 27 new ones; the last tab is
        // saved under the view's id name.
        waitForBooks(home, 39);
        home.findViewById(R.id.nalgueFizeres).performClick();
        waitForBooks(home, 27);
        assertEquals("nalgueFizeres", prefs.getString("lastTab", ""));

        GridView grid = home.findViewById(R.id.oindoutoChefe);
        // The tabs wrap around: a left swipe from the new books goes on to all books, and a right
        // swipe comes back.
        swipe(grid, 400, 50);   // to the left: next, new → all
        waitForBooks(home, 66);
        swipe(grid, 50, 400);   // to the right: previous, all → new
        waitForBooks(home, 27);
    }

    private static void swipe(GridView grid, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // A horizontal gesture at height 100 made of down, a move to the midpoint and up, 20 ms
        // apart; the idle then runs any work the gesture posted.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void tappingBookOpensItWithIdAndName() throws Exception {
        SinagoVestib home = startHome();
        home.findViewById(R.id.nalgueFizeres).performClick();
        waitForBooks(home, 27);
        GridView grid = home.findViewById(R.id.oindoutoChefe);
        // In the new-books tab, position 3 is João, so Book carries id 43 and lastBook is saved as
        // 43.
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, grid.getItemIdAtPosition(3));

        Intent open = next(home);
        assertEquals(ChamadEntrara.class.getName(), open.getComponent().getClassName());
        assertEquals(43, open.getIntExtra("Book", 0));
        assertEquals("João", open.getStringExtra("BookName"));
        assertEquals(43, prefs.getInt("lastBook", 0));
    }

    @Test
    public void backOpensExitDialogWhoseButtonsWork() throws Exception {
        SinagoVestib home = startHome();
        // Back opens an exit dialog instead of finishing; both no and the cross close it and keep
        // the home open.
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cruz_de_salir).performClick();
        assertFalse(dialog.isShowing());

        home.onBackPressed();
        // More opens the xseguintArran link, finishes the home and stores appActive false; the
        // next home sets it true again.
        ShadowDialog.getLatestDialog().findViewById(R.id.more).performClick();
        Intent more = next(home);
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals(home.getString(R.string.xseguintArran), more.getDataString());
        assertTrue(home.isFinishing());
        assertFalse(prefs.getBoolean("appActive", true));

        SinagoVestib again = showHome(new Intent(app, SinagoVestib.class));
        assertTrue(prefs.getBoolean("appActive", false));
        again.onBackPressed();
        // Yes finishes the home, and appHelper.shouldFinish then reports true for it.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(again.isFinishing());
        assertTrue(again.appHelper.shouldFinish(again));
    }

    @Test
    public void adsGetNoneAndAnalyticsLogsEvents() throws Exception {
        SinagoVestib home = startHome();
        // No ad is filled, so both ad-ready flags stay false.
        assertFalse(PorquMesmos.interstitialReady);
        assertFalse(PorquMesmos.rewardedReady);
        assertTrue(logged("screen Home"));
        home.findViewById(R.id.xviereMesma).performClick();
        // Tapping the title also logs a click event.
        assertTrue(logged("event Home title / Click / Play"));
    }

    private static boolean logged(String message) {
        // Matches by prefix, so any text after the message is ignored.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics"))
            if (item.msg.startsWith(message)) return true;
        return false;
    }
}
