/*
 * Keeps a prebuilt SQLite Bible database in the app's databases folder, copied from the app
 * assets, and serves reads and writes on its verses, books, notes, commentary, subheadings and
 * bless tables. One shared instance from getInstance owns a single SQLiteDatabase handle: acquire
 * opens it when the count goes from zero to one, and release closes it when the count returns to
 * zero. Several query methods use that handle directly and so need an earlier acquire. At startup,
 * initialize either marks the database ready at once or hands off to CopyDatabaseTask, which
 * copies the asset or applies the bless upgrade off the main thread and then sets
 * PorquMesmos.databaseReady. Book names, ids, numbers and chapter counts are cached in
 * SharedPreferences under per-key prefixes after their first lookup.
 */
package w1;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import biblia.de.estudos.com.explicacoes.PorquMesmos;
import biblia.de.estudos.com.explicacoes.R;
import biblia.de.estudos.com.explicacoes.recebeisaque.AnalyticsTracker;
import biblia.de.estudos.com.explicacoes.recebeisaque.AppHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class BibleDatabaseHelper extends SQLiteOpenHelper {

    private final AppHelper appHelper = AppHelper.INSTANCE;
    private final AnalyticsTracker logger = AnalyticsTracker.INSTANCE;
    /**
     * Holds the Context from the first getInstance call for the life of the process, which is what
     * the lint suppression covers.
     */
    @SuppressLint("StaticFieldLeak")
    private static BibleDatabaseHelper instance;
    private Context context;
    /**
     * The one shared handle. It is null until the first acquire. After release closes it, the
     * field still points at the closed handle, so checks test both null and isOpen().
     */
    private SQLiteDatabase database;
    /**
     * Counts acquire calls that have not yet been matched by a release.
     */
    private AtomicInteger openCount = new AtomicInteger();
    /**
     * Mirrors the "isUpgraded" preference. It is re-read in applyBlessUpgrade and
     * getRandomBlessing because the background task may have changed it since construction.
     */
    private boolean upgraded;
    private SharedPreferences prefs;

    /**
     * onCreate and onUpgrade are empty, so the schema comes only from the copied asset file plus
     * the CREATE statements in applyBlessUpgrade and getSubheading.
     */
    @Override
    public void onCreate(SQLiteDatabase db) { }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /**
     * Reads the preferences once at construction. PorquMesmos.textKey comes from "mdecertGordu",
     * falling back to DEFAULT, and is the key later passed to every appHelper.decodeText call in
     * this class.
     */
    public BibleDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        prefs = appHelper.getPreferences(context);
        upgraded = prefs.getBoolean("isUpgraded", false);
        PorquMesmos.textKey = prefs.getString("mdecertGordu", DEFAULT);
        // Asking for the path makes the databases folder that DB_PATH points into.
        context.getDatabasePath(DATABASE_NAME);
    }

    /**
     * Synchronized so that two threads making the first call still share one instance; later calls
     * ignore their context argument.
     */
    public synchronized static BibleDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BibleDatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Streams the asset named DATABASE_NAME over DB_PATH + DATABASE_NAME in 1 KB chunks,
     * overwriting any existing file. An IOException is logged and rethrown as an Error, so
     * doInBackground stops before it sets "isUpgraded".
     */
    private void copyDatabaseFromAssets() {
        try {
            final InputStream in = context.getAssets().open(DATABASE_NAME);
            final OutputStream out = new FileOutputStream(DB_PATH + DATABASE_NAME);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            in.close();
        } catch (IOException e) {
            logger.logEvent(context, "DB Helper", "Copy db file", "Error: " + e);
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    /**
     * Gives false when the file is missing, is a directory or cannot be opened read-write. Opening
     * it also sets the file's user version to DATABASE_VERSION. Only a failure in openDatabase
     * itself yields false. If a later call throws, testDB is already set and the result is true.
     */
    private boolean isDatabaseReady() {
        SQLiteDatabase testDB = null;
        try {
            final File db = new File(DB_PATH + DATABASE_NAME);
            if (!db.exists() || db.isDirectory()) return false;
            testDB = SQLiteDatabase.openDatabase(DB_PATH + DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
            testDB.setLocale(Locale.getDefault());
            testDB.setLockingEnabled(true);
            testDB.setVersion(DATABASE_VERSION);
        } catch (SQLiteException e) {
            logger.logEvent(context, "DB Helper", "Db exists?", "Error: " + e);
        }
        if (testDB != null) {
            testDB.close();
        }
        return testDB != null;
    }

    /**
     * Matches sqlite_master rows by tbl_name, with the name bound as a parameter. Index entries
     * share their table's tbl_name, and DISTINCT folds them into one row, so a count above zero
     * means the table exists.
     */
    public boolean tableExists(SQLiteDatabase db, String table) {
        final Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
                new String[]{String.valueOf(table)});
        if (cursor != null) {
            final int count = cursor.getCount();
            cursor.close();
            return count > 0;
        }
        return false;
    }

    /**
     * Reads the whole stream as UTF-8 text, 2048 chars at a time, into one String. The stream is
     * closed in finally even when reading throws.
     */
    private static String readStream(InputStream is) throws IOException {
        final Writer writer = new StringWriter();
        char[] buffer = new char[2048];
        try {
            final Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        return writer.toString();
    }

    /**
     * Takes the fast path only when the file opens read-write and the upgrade flag is already set;
     * readiness is then flagged synchronously on the calling thread. Otherwise, for example on a
     * fresh install with no file yet, the work goes to CopyDatabaseTask and databaseReady changes
     * only in its onPostExecute.
     */
    public void initialize() {
        if (isDatabaseReady() && upgraded) {
            prefs.edit().putBoolean("gordenanExteri", true).apply();
            PorquMesmos.databaseReady = true;
        } else {
            new CopyDatabaseTask().execute();
        }
    }

    /**
     * doInBackground runs on a worker thread. onPostExecute then runs on the main thread, so the
     * ready flags are set only after the copy or upgrade has finished.
     */
    private class CopyDatabaseTask extends AsyncTask<Void, Void, Void> {

        @Override protected Void doInBackground(Void... voids) {
            // A missing or unopenable file is replaced by the asset copy, and "isUpgraded" is set
            // directly without running applyBlessUpgrade. An existing file whose flag is still
            // false gets only the bless step.
            if (!isDatabaseReady()) {
                copyDatabaseFromAssets();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            } else {
                applyBlessUpgrade();
            }
            return null;
        }

        @Override protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            prefs.edit().putBoolean("gordenanExteri", true).apply();
            PorquMesmos.databaseReady = true;
            // "bookTotal" is computed only while it is still 0. acquire and release bracket the
            // query because getBookCount returns 0 when the handle is null.
            if (prefs.getInt("bookTotal", 0) == 0) {
                acquire();
                prefs.edit().putInt("bookTotal", getBookCount()).apply();
                release();
            }
        }

    }

    // check the current upgrade status in prefs
    private void applyBlessUpgrade() {
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (!upgraded) {
            try {
                // add the update query to the current version of the database
                acquire();
                // The bless CREATE and every statement from bless.sql run in one non-exclusive
                // transaction on the shared handle.
                database.beginTransactionNonExclusive();
                database.execSQL(
                        "CREATE TABLE IF NOT EXISTS bless " +
                                "(id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                                "book int(11) NOT NULL, " +
                                "chapter int(11) NOT NULL, " +
                                "verse TEXT NOT NULL, " +
                                "sent int(4) NOT NULL);");
                final String sql = readStream(context.getResources().getAssets().open("bless.sql"));
                final Scanner queries = new Scanner(sql);
                // Each line is passed to execSQL as one statement, so bless.sql must hold exactly
                // one complete SQL statement per line.
                while (queries.hasNextLine()) {
                    String query = queries.nextLine();
                    database.execSQL(query);
                }
                queries.close();
            } catch (IOException e) {
                logger.logEvent(context, "DB Helper", "Add update", "Error: " + e);
                e.printStackTrace();
            } finally {
                database.setTransactionSuccessful();
                database.endTransaction();
                release();
                // flag the update as completed in user prefs
                prefs.edit().putBoolean("isUpgraded", true).apply();
            }
        }
    }

    /**
     * Each call must be paired with one release. WAL journal mode is applied each time the handle
     * is freshly opened. If the open fails, the error is logged, the counter stays incremented and
     * database keeps its earlier value.
     */
    public void acquire() {
        // increment the database handle counter, open it if it's the first one
        if (openCount.incrementAndGet() == 1) {
            try {
                database = SQLiteDatabase.openDatabase(DB_PATH + DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
                database.execSQL("PRAGMA journal_mode=WAL;");
            } catch (SQLiteException e) {
                logger.logEvent(context, "DB Helper", "Open db", "Error: " + e);
            }
        }
    }

    /**
     * Only the release that brings the counter back to zero closes the handle; earlier releases
     * leave it open for the remaining holders.
     */
    public void release() {
        // decrement the database handle counter, close it if it's the last one
        if (openCount.decrementAndGet() == 0) {
            // close the database if we're done with it
            if (database != null) database.close();
        }
    }

    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    /**
     * Closes the shared handle regardless of openCount, then lets SQLiteOpenHelper close its own.
     */
    @Override
    public synchronized void close() {
        if (database != null) database.close();
        super.close();
    }

    /**
     * Fallback value for the "mdecertGordu" preference that feeds PorquMesmos.textKey.
     */
    public static final String DEFAULT = "DEFAULT";
    public static final String VERSES_TABLE = "versiculos";
    public static final String BOOKS_TABLE = "libros";
    public static final String COMMENTARY_TABLE = "comentarios";
    public static final String HEADING_TABLE = "cabezales";
    public static final String NOTES_TABLE = "notas";
    public static final String BLESS_TABLE = "bless";

    public static final String C_ID = "_id";
    public static final String C_BOOK_ID = "libro";
    public static final String C_BOOK_NUMBER = "book_number";
    public static final String C_TEXT = "text";
    public static final String C_VERSE_TEXT = "texto";
    public static final String C_VERSE = "verse";
    public static final String C_DATE = "date";
    public static final String C_NUM = "numero";
    public static final String C_CHAPTER = "chapter";
    public static final String C_VERSE_CHAPTER = "capitulo";
    public static final String C_BOOKMARK = "bis";
    public static final String C_MARK = "mark";
    public static final String C_BOOK_NAME = "nombre";
    private static final String DATABASE_NAME = "bible.db";
    /**
     * Joined to DATABASE_NAME by plain concatenation, so the trailing slash is required.
     */
    private static final String DB_PATH = "data/data/biblia.de.estudos.com.explicacoes/databases/";
    /**
     * Written into the file's user version by isDatabaseReady and passed to the superclass.
     * Because onUpgrade is empty, raising it runs no migration by itself.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Reads the current state through isVerseBookmarked and writes the opposite, then returns the
     * new state. For example, a verse whose "bis" is "0" gets "1" and the method returns true.
     * This needs an open handle from acquire.
     */
    public boolean toggleBookmark(String id) {
        final ContentValues values = new ContentValues();
        final boolean isBookmarked;
        if (!isVerseBookmarked(id)) {
            values.put(C_BOOKMARK, "1");
            isBookmarked = true;
        } else {
            values.put(C_BOOKMARK, "0");
            isBookmarked = false;
        }
        try {
            database.beginTransaction();
            database.update(VERSES_TABLE, values, BibleDatabaseHelper.C_ID + " = ?", new String[]{id});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return isBookmarked;
    }

    /**
     * Works as a toggle rather than a set. If the verse already has any nonzero mark, it is
     * cleared to 0 and resId is ignored. For example, mark 0 with resId 7 stores 7 and returns
     * true; a second call with resId 9 stores 0 and returns false.
     */
    public boolean setVerseMark(String id, int resId) {
        final ContentValues values = new ContentValues();
        final boolean applied;
        if (!isVerseMarked(id)) {
            values.put(C_MARK, resId);
            applied = true;
        } else {
            values.put(C_MARK, "0");
            applied = false;
        }
        try {
            database.beginTransaction();
            database.update(VERSES_TABLE, values, BibleDatabaseHelper.C_ID + " = ?", new String[]{id});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return applied;
    }

    /**
     * Returns five strings in this order: verse number, book id, chapter, book name and decoded
     * verse text. An empty list means no blessing was found. The row picked is one with the lowest
     * "sent" count, with ties broken randomly; for example, with sent values 0, 0 and 1, one of
     * the two zero rows is chosen.
     */
    public ArrayList<String> getRandomBlessing() {
        final ArrayList<String> verse = new ArrayList<>();
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (database != null) {
            if (upgraded && tableExists(database, BLESS_TABLE)) {
                try {
                    final Cursor bless = database.rawQuery("SELECT * FROM " + BLESS_TABLE + " ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);
                    Cursor cursor = null;
                    if (bless != null && bless.moveToFirst()) {
                        // Indexes 0 to 4 follow the bless table's column order: id, book, chapter,
                        // verse, sent. The book value is a book_number, which getVerseCursor
                        // converts to the books table _id.
                        cursor = getVerseCursor(bless.getInt(1), bless.getInt(2), bless.getInt(3));
                        if (cursor != null && cursor.moveToFirst()) {
                            verse.add(cursor.getString(cursor.getColumnIndexOrThrow(C_NUM)));
                            verse.add(cursor.getString(cursor.getColumnIndexOrThrow(C_BOOK_ID)));
                            verse.add(cursor.getString(cursor.getColumnIndexOrThrow(C_VERSE_CHAPTER)));
                            verse.add(getBookNameById(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow(C_BOOK_ID)))));
                            verse.add(appHelper.decodeText(cursor.getString(cursor.getColumnIndexOrThrow(C_VERSE_TEXT)), PorquMesmos.textKey));
                            final ContentValues values = new ContentValues();
                            // Bumping "sent" moves this row behind the others, so repeated calls
                            // cycle through the blessings before any is repeated.
                            values.put("sent", bless.getInt(4) + 1);
                            final String[] whereArgs = {String.valueOf(bless.getInt(0))};
                            try {
                                database.beginTransaction();
                                database.update(BLESS_TABLE, values, "id=?", whereArgs);
                                database.setTransactionSuccessful();
                            } finally {
                                database.endTransaction();
                            }
                        }
                    }
                    if (cursor != null) cursor.close();
                    if (bless != null) bless.close();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // do it all over again if something went wrong up there
                if (verse.isEmpty()) {
                    // PorquMesmos.blessRetries is static and is not reset here. Starting from 0,
                    // this allows at most nine recursive attempts, counted across all calls.
                    PorquMesmos.blessRetries++;
                    if (PorquMesmos.blessRetries < 10) {
                        verse.addAll(getRandomBlessing());
                    }
                }
            } else if (!tableExists(database, BLESS_TABLE)) {
                applyBlessUpgrade();
            }
        }
        return verse;
    }

    /**
     * Returns 0 when no handle has been set, which is why onPostExecute acquires one first.
     */
    public int getBookCount() {
        int count = 0;
        if (database != null) {
            final Cursor c = database.rawQuery("SELECT count(DISTINCT " + C_ID + ") FROM " + BOOKS_TABLE, null);
            if (c != null && c.moveToFirst()) {
                count = c.getInt(0);
            }
            if (c != null) c.close();
        }
        return count;
    }

    /**
     * BETWEEN includes both ends, so floor 1 and ceiling 39 select ids 1 through 39. The cursor
     * comes back on its first row. An acquire made here is not released by this method.
     */
    public Cursor getBookCursor(int floor, int ceiling) {
        final String[] columns = new String[] { C_ID, C_BOOK_NAME };
        Cursor c = null;
        if (database == null || !database.isOpen()) acquire();
        if (database != null && database.isOpen()) {
            c = database.query(BOOKS_TABLE, columns, C_ID + " BETWEEN " + floor + " AND " + ceiling, null, null, null, null);
            if (c != null) c.moveToFirst();
        }
        return c;
    }

    public int getChapterCount(int bookId) {
        // A cached value of 0 counts as "not cached", so a book with no verses is queried again on
        // every call.
        int count = prefs.getInt("dsubjugaInumer_" + bookId, 0);
        if (count == 0) {
            if (database == null || !database.isOpen()) acquire();
            if (database != null && database.isOpen()) {
                final Cursor cursor = database.rawQuery("SELECT count(DISTINCT " + C_VERSE_CHAPTER + ") FROM " +
                        VERSES_TABLE + " WHERE " + C_BOOK_ID + " = " + bookId, null);
                if (cursor != null && cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                    prefs.edit().putInt("dsubjugaInumer_" + bookId, count).apply();
                }
                if (cursor != null) cursor.close();
            }
        }
        return count;
    }

    /**
     * Copies the chapter into a MatrixCursor with the text passed through decodeText. The database
     * cursor is closed before returning, and the returned cursor keeps the same seven columns in
     * the same order.
     */
    public Cursor getChapterVerses(int bookId, int chapter) {
        prefs = appHelper.getPreferences(context);
        final MatrixCursor cursor = new MatrixCursor(new String[] {
                C_ID, C_NUM, C_VERSE_CHAPTER, C_BOOK_ID, C_VERSE_TEXT, C_BOOKMARK, C_MARK
        });
        final String[] columns = new String[] { C_ID, C_NUM, C_VERSE_CHAPTER, C_BOOK_ID, C_VERSE_TEXT, C_BOOKMARK, C_MARK };
        final Cursor curr = database.query(VERSES_TABLE, columns, C_BOOK_ID + " = " + bookId + " AND " + C_VERSE_CHAPTER + " = " + chapter,
                null, null, null, null);
        if (curr != null) {
            curr.moveToFirst();
            while (!curr.isAfterLast()) {
                final String text = appHelper.decodeText(curr.getString(curr.getColumnIndexOrThrow(C_VERSE_TEXT)), PorquMesmos.textKey);
                final int id = curr.getInt(curr.getColumnIndexOrThrow(C_ID));
                final int numero = curr.getInt(curr.getColumnIndexOrThrow(C_NUM));
                final int capitulo = curr.getInt(curr.getColumnIndexOrThrow(C_VERSE_CHAPTER));
                final int livro = curr.getInt(curr.getColumnIndexOrThrow(C_BOOK_ID));
                final int bis = curr.getInt(curr.getColumnIndexOrThrow(C_BOOKMARK));
                final int mark = curr.getInt(curr.getColumnIndexOrThrow(C_MARK));
                cursor.addRow(new Object[] { id, numero, capitulo, livro, text, bis, mark });
                curr.moveToNext();
            }
            curr.close();
        }
        return cursor;
    }

    /**
     * Takes a book_number, not a books table _id, and converts it through getBookId before
     * querying versiculos by libro. The cursor is left on its first row if there is one, the text
     * is not decoded, and the caller must close it.
     */
    public Cursor getVerseCursor(int book_number, int chapter, int verse) {
        final int bookId = getBookId(book_number);
        final String[] columns = new String[] {
                BibleDatabaseHelper.C_ID, BibleDatabaseHelper.C_NUM, BibleDatabaseHelper.C_VERSE_CHAPTER,
                BibleDatabaseHelper.C_BOOK_ID, BibleDatabaseHelper.C_VERSE_TEXT, BibleDatabaseHelper.C_BOOKMARK, C_MARK };
        final Cursor cursor = database.query(
                BibleDatabaseHelper.VERSES_TABLE,
                columns,
                BibleDatabaseHelper.C_BOOK_ID + " = " + bookId + " AND " +
                        BibleDatabaseHelper.C_VERSE_CHAPTER + " = " + chapter + " AND " +
                        BibleDatabaseHelper.C_NUM + " = " + verse,
                null, null, null, null);
        if (cursor != null) cursor.moveToFirst();
        return cursor;
    }

    public Cursor getBookmarkedVerses() {
        final String[] columns = new String[] {
                BibleDatabaseHelper.C_ID,
                BibleDatabaseHelper.C_NUM,
                BibleDatabaseHelper.C_VERSE_CHAPTER,
                BibleDatabaseHelper.C_BOOK_ID,
                BibleDatabaseHelper.C_VERSE_TEXT,
                BibleDatabaseHelper.C_BOOKMARK, C_MARK };
        final Cursor cursor = database.query(
                BibleDatabaseHelper.VERSES_TABLE,
                columns,
                BibleDatabaseHelper.C_BOOKMARK + " = 1", null, null, null, null);
        if (cursor != null) cursor.moveToFirst();
        return cursor;
    }

    /**
     * Any stored mark value other than 0, such as a resId written by setVerseMark, counts as
     * marked.
     */
    public Cursor getMarkedVerses() {
        final String[] columns = new String[] {
                BibleDatabaseHelper.C_ID,
                BibleDatabaseHelper.C_NUM,
                BibleDatabaseHelper.C_VERSE_CHAPTER,
                BibleDatabaseHelper.C_BOOK_ID,
                BibleDatabaseHelper.C_VERSE_TEXT,
                BibleDatabaseHelper.C_BOOKMARK, C_MARK };
        final Cursor cursor = database.query(
                BibleDatabaseHelper.VERSES_TABLE,
                columns,
                BibleDatabaseHelper.C_MARK + " != 0",
                null, null, null, null);
        if (cursor != null) cursor.moveToFirst();
        return cursor;
    }

    /**
     * Also returns false when no verse has that id.
     */
    public boolean isVerseBookmarked(String id) {
        final String[] columns = new String[] { BibleDatabaseHelper.C_BOOKMARK };
        final String[] whereArgs = new String[] { id };
        final Cursor cursor = database.query(
                BibleDatabaseHelper.VERSES_TABLE, columns, BibleDatabaseHelper.C_ID + " = ?", whereArgs, null, null, null);
        boolean isBookmarked = false;
        if (cursor != null && cursor.moveToFirst() && cursor.getString(0).equals("1")) {
            isBookmarked = true;
        }
        if (cursor != null) cursor.close();
        return isBookmarked;
    }

    public boolean isVerseMarked(String id) {
        final String[] columns = new String[] { C_MARK };
        final String[] whereArgs = new String[] { id };
        final Cursor cursor = database.query(
                BibleDatabaseHelper.VERSES_TABLE, columns, BibleDatabaseHelper.C_ID + " = ?", whereArgs, null, null, null);
        boolean isMarked = false;
        if (cursor != null && cursor.moveToFirst() && !cursor.getString(0).equals("0")) {
            isMarked = true;
        }
        if (cursor != null) cursor.close();
        return isMarked;
    }

    /**
     * Grouping by capitulo yields one row per chapter. As with any bare column in a SQLite GROUP
     * BY, the _id comes from one of that chapter's verses.
     */
    public Cursor getChapterList(int bookId) {
        final String[] columns = new String[] { C_ID, C_VERSE_CHAPTER };
        final Cursor cursor = database.query(
                BibleDatabaseHelper.VERSES_TABLE, columns, C_BOOK_ID + " = " + bookId,
                null, C_VERSE_CHAPTER, null, null, null);
        if (cursor != null) cursor.moveToFirst();
        return cursor;
    }

    public String getBookName(int bookNumber) {
        // A null result is not cached, so a missing book is queried again on each call.
        String name = prefs.getString("econtigVestira_" + bookNumber, null);
        if (name == null) {
            if (database == null || !database.isOpen()) acquire();
            if (database != null && database.isOpen()) {
                final Cursor c = database.rawQuery(
                        "SELECT " + C_BOOK_NAME + " FROM " + BOOKS_TABLE + " WHERE " + C_BOOK_NUMBER + " = " + bookNumber, null);
                if (c != null && c.moveToFirst()) {
                    name = appHelper.decodeText(c.getString(0), PorquMesmos.textKey);
                    prefs.edit().putString("econtigVestira_" + bookNumber, name).apply();
                }
                if (c != null) c.close();
            }
        }
        return name;
    }

    public String getBookNameById(int id) {
        String name = prefs.getString("imeridiDizia_" + id, null);
        if (name == null) {
            if (database == null || !database.isOpen()) acquire();
            if (database != null && database.isOpen()) {
                final Cursor c = database.rawQuery(
                        "SELECT " + C_BOOK_NAME + " FROM " + BOOKS_TABLE + " WHERE " + C_ID + " = " + id, null);
                if (c != null && c.moveToFirst()) {
                    name = appHelper.decodeText(c.getString(0), PorquMesmos.textKey);
                    prefs.edit().putString("imeridiDizia_" + id, name).apply();
                }
                if (c != null) c.close();
            }
        }
        return name;
    }

    /**
     * Maps the book_number numbering, used by notes, commentary, subheadings and bless, to the
     * books table _id used by the verses' libro column. A result of 0 means "not found" and is
     * never cached.
     */
    public int getBookId(int bookNumber) {
        int bookId = prefs.getInt("fninguemBelze_" + bookNumber, 0);
        if (bookId == 0) {
            if (database == null || !database.isOpen()) acquire();
            if (database != null && database.isOpen()) {
                final Cursor c = database.rawQuery(
                        "SELECT " + C_ID + " FROM " + BOOKS_TABLE + " WHERE " + C_BOOK_NUMBER + " = " + bookNumber, null);
                if (c != null && c.moveToFirst()) {
                    bookId = c.getInt(0);
                    prefs.edit().putInt("fninguemBelze_" + bookNumber, bookId).apply();
                }
                if (c != null) c.close();
            }
        }
        return bookId;
    }

    /**
     * Inverse of getBookId, cached under its own prefix; 0 means not found.
     */
    public int getBookNumber(int bookId) {
        int bookNumber = prefs.getInt("fescutApalpa_" + bookId, 0);
        if (bookNumber == 0) {
            if (database == null || !database.isOpen()) acquire();
            if (database != null && database.isOpen()) {
                final Cursor c = database.rawQuery(
                        "SELECT " + C_BOOK_NUMBER + " FROM " + BOOKS_TABLE + " WHERE " + C_ID + " = " + bookId, null);
                if (c != null && c.moveToFirst()) {
                    bookNumber = c.getInt(0);
                    prefs.edit().putInt("fescutApalpa_" + bookId, bookNumber).apply();
                }
                if (c != null) c.close();
            }
        }
        return bookNumber;
    }

    /**
     * The query is matched as plain text, case-insensitively. Each whole match
     * ($0) is wrapped in a highlight span. Colours become hex without alpha, e.g. 0xFFAB12CD &
     * 0xffffff gives "ab12cd".
     */
    public Cursor searchVerses(int bookId, int chapter, String query) {
        final String textColor = Integer.toHexString(ContextCompat.getColor(context, R.color.shomicidPassand) & 0xffffff);
        final String backgroundColor = Integer.toHexString(ContextCompat.getColor(context, R.color.natendePerpe) & 0xffffff);
        final MatrixCursor cursor = new MatrixCursor(new String[] {
                BibleDatabaseHelper.C_ID,
                BibleDatabaseHelper.C_NUM,
                BibleDatabaseHelper.C_VERSE_CHAPTER,
                BibleDatabaseHelper.C_BOOK_ID,
                BibleDatabaseHelper.C_VERSE_TEXT,
                BibleDatabaseHelper.C_BOOKMARK, C_MARK });
        // Matching runs on getChapterVerses output, so the search sees decoded text rather than
        // the stored form.
        final Cursor c = getChapterVerses(bookId, chapter);
        int found = 0;
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                final String oldText = c.getString(c.getColumnIndexOrThrow(BibleDatabaseHelper.C_VERSE_TEXT));
                // Pattern.quote makes regex characters in the query literal, so a query such as
                // "1:1" or "(a)" matches exactly those characters.
                final String newText = oldText.replaceAll("(?i)" + Pattern.quote(query),
                        "<span style='background-color: #" + backgroundColor + "'>" +
                                "<font color='#" + textColor + "'>" + "$0" + "</font></span>");
                final int id = c.getInt(c.getColumnIndexOrThrow(BibleDatabaseHelper.C_ID));
                final int numero = c.getInt(c.getColumnIndexOrThrow(BibleDatabaseHelper.C_NUM));
                final int capitulo = c.getInt(c.getColumnIndexOrThrow(BibleDatabaseHelper.C_VERSE_CHAPTER));
                final int livro = c.getInt(c.getColumnIndexOrThrow(BibleDatabaseHelper.C_BOOK_ID));

                final int bis = c.getInt(c.getColumnIndexOrThrow(BibleDatabaseHelper.C_BOOKMARK));
                final int mark = c.getInt(c.getColumnIndexOrThrow(C_MARK));
                // A verse is kept only when the replacement changed its text, which means it held
                // at least one match.
                if (!newText.equals(oldText)) {
                    cursor.addRow(new Object[] { id, numero, capitulo, livro, newText, bis, mark });
                    found++;
                }
                c.moveToNext();
            }
            if (found == 0) cursor.close();
        }
        return cursor;
    }

    /**
     * Returns 0 when the verse has no note. saveNote relies on that value to choose between insert
     * and update.
     */
    public int getNoteId(int book, int chapter, int verse) {
        int noteId = 0;
        final Cursor c = database.rawQuery("SELECT " + C_ID + " FROM " + NOTES_TABLE +
                " WHERE " + C_BOOK_NUMBER + " = " + book +
                " AND " + C_CHAPTER + " = " + chapter +
                " AND " + C_VERSE + " = " + verse, null);
        if (c != null && c.moveToFirst()) {
            noteId = c.getInt(0);
        }
        if (c != null) c.close();
        return noteId;
    }

    public String getNoteText(int book, int chapter, int verse) {
        String noteText = null;
        final Cursor c = database.rawQuery("SELECT " + C_ID + "," + C_TEXT + "," + C_DATE +
                        " FROM " + NOTES_TABLE +
                        " WHERE " + C_BOOK_NUMBER + " = " + book +
                        " AND " + C_CHAPTER + " = " + chapter +
                        " AND " + C_VERSE + " = " + verse, null);
        if (c != null && c.moveToFirst()) {
            // Joins the fields as text|date|id, so callers split on "|" to recover them.
            noteText = c.getString(1) + "|" + c.getString(2) + "|" + c.getString(0);
        }
        if (c != null) c.close();
        return noteText;
    }

    /**
     * Builds one row per note in note _id order. Verse columns come from getVerseCursor, keyed by
     * the note's book_number, chapter and verse, followed by the note text and its date wrapped in
     * parentheses.
     */
    public Cursor getAllNotes() {
        final MatrixCursor cursor = new MatrixCursor(new String[] {
                BibleDatabaseHelper.C_ID,
                BibleDatabaseHelper.C_NUM,
                BibleDatabaseHelper.C_VERSE_CHAPTER,
                BibleDatabaseHelper.C_BOOK_ID,
                BibleDatabaseHelper.C_VERSE_TEXT,
                BibleDatabaseHelper.C_BOOKMARK, C_MARK, "notas", "date" });
        final String[] columns = new String[] {
                BibleDatabaseHelper.C_ID, BibleDatabaseHelper.C_BOOK_NUMBER, BibleDatabaseHelper.C_CHAPTER,
                BibleDatabaseHelper.C_VERSE, BibleDatabaseHelper.C_TEXT, BibleDatabaseHelper.C_DATE };
        final Cursor c = database.query(BibleDatabaseHelper.NOTES_TABLE, columns,
                null, null, null, null, BibleDatabaseHelper.C_ID);
        Cursor curs = null;
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Closes the previous verse cursor before each new lookup; the last one is closed
                // after the loop.
                if (curs != null) curs.close();
                curs = getVerseCursor(c.getInt(c.getColumnIndexOrThrow(C_BOOK_NUMBER)),
                        c.getInt(c.getColumnIndexOrThrow(C_CHAPTER)),
                        c.getInt(c.getColumnIndexOrThrow(C_VERSE)));
                final int id = curs.getInt(curs.getColumnIndexOrThrow(C_ID));
                final int numero = curs.getInt(curs.getColumnIndexOrThrow(C_NUM));
                final int capitulo = curs.getInt(curs.getColumnIndexOrThrow(C_VERSE_CHAPTER));
                final int livro = curs.getInt(curs.getColumnIndexOrThrow(C_BOOK_ID));
                final String text = curs.getString(curs.getColumnIndexOrThrow(C_VERSE_TEXT));
                final int bis = curs.getInt(curs.getColumnIndexOrThrow(C_BOOKMARK));
                final int mark = curs.getInt(curs.getColumnIndexOrThrow(C_MARK));
                final String date = "(" + appHelper.formatDate(c.getString(c.getColumnIndexOrThrow(C_DATE))) + ")";
                final String note = c.getString(c.getColumnIndexOrThrow("text"));
                cursor.addRow(new Object[] { id, numero, capitulo, livro, text, bis, mark, note, date });
                c.moveToNext();
            }
            c.close();
        }
        if (curs != null) curs.close();
        return cursor;
    }

    /**
     * Upserts by (book, chapter, verse) and stamps the current time as "yyyy-MM-dd HH:mm:ss". An
     * existing note gets both its text and its date overwritten.
     */
    public void saveNote(int book, int chapter, int verse, String note) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        final Date date = new Date();
        final int noteId = getNoteId(book, chapter, verse);
        final ContentValues values = new ContentValues();
        values.put(BibleDatabaseHelper.C_BOOK_NUMBER, book);
        values.put(BibleDatabaseHelper.C_CHAPTER, chapter);
        values.put(BibleDatabaseHelper.C_VERSE, verse);
        values.put(BibleDatabaseHelper.C_TEXT, note);
        values.put(BibleDatabaseHelper.C_DATE, dateFormat.format(date));
        if (noteId == 0) {
            try {
                database.beginTransaction();
                database.insert(BibleDatabaseHelper.NOTES_TABLE, null, values);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } else {
            // note exists, just update it instead
            try {
                database.beginTransaction();
                database.update(BibleDatabaseHelper.NOTES_TABLE, values,
                        BibleDatabaseHelper.C_ID + " = " + noteId, null);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Takes the note's own _id, as returned by getNoteId or the last field of getNoteText.
     */
    public void deleteNote(int noteId) {
        try {
            database.beginTransaction();
            database.delete(NOTES_TABLE, C_ID + " = " + noteId, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns null when the commentary table is absent or no entry starts exactly at this chapter
     * and verse. When several rows match, only the first is used.
     */
    public String getComment(int book, int chapter, int verse) {
        String commentText = null;
        if (tableExists(database, COMMENTARY_TABLE)) {
            Cursor c = database.rawQuery("SELECT " + C_TEXT + " FROM " + COMMENTARY_TABLE +
                    " WHERE " + C_BOOK_NUMBER + " = " + book +
                    " AND chapter_number_from = " + chapter +
                    " AND verse_number_from = " + verse, null);
            if (c != null && c.moveToFirst()) {
                commentText = appHelper.decodeText(c.getString(0), PorquMesmos.textKey);
            }
            if (c != null) c.close();
        }
        return commentText;
    }

    public String getSubheading(int book_number, int chapterNumber, int verseNumber) {
        // Creating cabezales when it is absent lets the query below run on files that lack it,
        // returning null instead of failing.
        database.execSQL("CREATE TABLE IF NOT EXISTS " +
                "cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "book_number int(11) NOT NULL, " +
                "chapter int(11) NOT NULL, " +
                "verse int(11) NOT NULL, " +
                "subheading text NOT NULL);");
        String subheading = null;
        Cursor c = database.rawQuery("SELECT subheading FROM " + HEADING_TABLE +
                " WHERE book_number = " + book_number +
                " AND chapter = " + chapterNumber +
                " AND verse = " + verseNumber, null);
        if (c != null && c.moveToFirst()) {
            subheading = appHelper.decodeText(c.getString(0), PorquMesmos.textKey);
        }
        if (c != null) c.close();
        return subheading;
    }

}
