/*
 * Exercises BibleDatabaseHelper against the bundled sample Bible inside Robolectric, each test
 * opening it through openDatabase. The tests use two book numberings side by side: an id from 1 to
 * 66 and a book number ten times the id (Gênesis 10, João 430). Each helper method takes one or
 * the other. The tests cover lookups, bookmark and colour-mark toggles, notes, comments,
 * subheadings, search, the rotating blessing, and the upgrade that adds the bless table to a
 * database file already on disk.
 */
package biblia.de.estudos.com.explicacoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import w1.BibleDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class BibleDatabaseHelperTest extends AppTestBase {

    /**
     * Relative path of the copied database file; the last test opens it directly, both to alter it
     * and to count rows without going through the helper.
     */
    private static final String DB = "data/data/biblia.de.estudos.com.explicacoes/databases/bible.db";

    @Test
    public void booksChaptersAndVerses() throws Exception {
        BibleDatabaseHelper db = openDatabase();
        assertEquals(66, db.getBookCount());
        // By the time the books are counted, the total is also found in the preferences under
        // bookTotal.
        assertEquals(66, prefs.getInt("bookTotal", 0));
        // getBookName takes the book number and getBookNameById takes the id; 5 matches no book
        // number, so its name is null.
        assertEquals("Gênesis", db.getBookName(10));
        assertEquals("João", db.getBookNameById(43));
        assertNull(db.getBookName(5));
        // getBookId and getBookNumber convert between the two schemes, 430 to 43 and back.
        assertEquals(43, db.getBookId(430));
        assertEquals(430, db.getBookNumber(43));
        // getBookCursor takes an inclusive id range, so 40 to 66 gives the 27 New Testament books;
        // the cursor comes back already on its first row, with column 1 holding the name.
        try (Cursor nt = db.getBookCursor(40, 66)) {
            assertEquals(27, nt.getCount());
            assertEquals("Mateus", nt.getString(1));
        }
        // The chapter methods take the id, 43, while getVerseCursor below takes the number, 430,
        // and is also returned already positioned on its row.
        assertEquals(2, db.getChapterCount(43));
        try (Cursor chapters = db.getChapterList(43)) {
            assertEquals(2, chapters.getCount());
        }
        try (Cursor verses = db.getChapterVerses(43, 2)) {
            assertEquals(3, verses.getCount());
            verses.moveToFirst();
            assertEquals("Texto de exemplo de João 2:1, para leitura e estudo.",
                    verses.getString(verses.getColumnIndexOrThrow(BibleDatabaseHelper.C_VERSE_TEXT)));
        }
        try (Cursor verse = db.getVerseCursor(430, 1, 3)) {
            assertEquals(43, verse.getInt(verse.getColumnIndexOrThrow(BibleDatabaseHelper.C_BOOK_ID)));
            assertEquals(3, verse.getInt(verse.getColumnIndexOrThrow(BibleDatabaseHelper.C_NUM)));
        }
    }

    @Test
    public void bookmarksAndMarksToggle() throws Exception {
        BibleDatabaseHelper db = openDatabase();
        String id = verseId(db, 190, 1, 2);
        // toggleBookmark returns the new state: true when it adds the bookmark and false when it
        // removes it.
        assertTrue(db.toggleBookmark(id));
        assertTrue(db.isVerseBookmarked(id));
        try (Cursor c = db.getBookmarkedVerses()) {
            assertEquals(1, c.getCount());
        }
        assertFalse(db.toggleBookmark(id));
        assertFalse(db.isVerseBookmarked(id));

        // setVerseMark toggles as well: the first call with a colour resource marks the verse and
        // returns true, and C_MARK then holds that resource id; a second call with the same colour
        // clears the mark and returns false.
        assertTrue(db.setVerseMark(id, R.color.shomicidPassand));
        assertTrue(db.isVerseMarked(id));
        try (Cursor c = db.getMarkedVerses()) {
            assertEquals(1, c.getCount());
            assertEquals(R.color.shomicidPassand, c.getInt(c.getColumnIndexOrThrow(BibleDatabaseHelper.C_MARK)));
        }
        assertFalse(db.setVerseMark(id, R.color.shomicidPassand));
        assertFalse(db.isVerseMarked(id));
        try (Cursor c = db.getMarkedVerses()) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void notesAreSavedUpdatedListedAndDeleted() throws Exception {
        BibleDatabaseHelper db = openDatabase();
        // Notes are keyed by book number, chapter and verse; with no note the id is 0 and the text
        // is null.
        assertEquals(0, db.getNoteId(10, 1, 1));
        assertNull(db.getNoteText(10, 1, 1));
        db.saveNote(10, 1, 1, "primeira");
        int id = db.getNoteId(10, 1, 1);
        assertTrue(id > 0);
        // Saving again for the same verse updates the row in place and keeps its id.
        db.saveNote(10, 1, 1, "segunda");
        assertEquals(id, db.getNoteId(10, 1, 1));
        // getNoteText packs three fields separated by bars: the text, a yyyy-MM-dd HH:mm:ss
        // timestamp, and the note id.
        assertTrue(db.getNoteText(10, 1, 1).matches("segunda\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\|" + id));

        try (Cursor notes = db.getAllNotes()) {
            assertEquals(1, notes.getCount());
            notes.moveToFirst();
            // getAllNotes gives the text as notas and the time reformatted as (dd/MM/yyyy HH:mm)
            // under date; C_BOOK_ID holds the id 1, not the number 10 the note was saved with.
            assertEquals("segunda", notes.getString(notes.getColumnIndexOrThrow("notas")));
            assertTrue(notes.getString(notes.getColumnIndexOrThrow("date")).matches("\\(\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d\\)"));
            assertEquals(1, notes.getInt(notes.getColumnIndexOrThrow(BibleDatabaseHelper.C_BOOK_ID)));
        }
        db.deleteNote(id);
        assertEquals(0, db.getNoteId(10, 1, 1));
    }

    @Test
    public void commentsHeadingsSearchAndBlessings() throws Exception {
        BibleDatabaseHelper db = openDatabase();
        // getComment and getSubheading also take the book number; a verse without a comment or
        // subheading gives null.
        assertEquals("Comentário de exemplo sobre o início do livro.", db.getComment(10, 1, 1));
        assertNull(db.getComment(10, 1, 2));
        assertEquals("O princípio", db.getSubheading(10, 1, 1));
        assertNull(db.getSubheading(10, 1, 2));

        // Matching ignores case, and the returned text wraps the matched words in highlight markup
        // while keeping the verse's own casing.
        try (Cursor found = db.searchVerses(1, 1, "EXEMPLO de Gênesis 1:2")) {
            assertEquals(1, found.getCount());
            found.moveToFirst();
            assertEquals("Texto de <span style='background-color: #dddddd'><font color='#8b1a1a'>exemplo de Gênesis 1:2</font></span>, para leitura e estudo.",
                    found.getString(found.getColumnIndexOrThrow(BibleDatabaseHelper.C_VERSE_TEXT)));
        }
        assertEquals(0, db.searchVerses(1, 1, "nada disto").getCount());
        // A query with an unbalanced parenthesis yields an empty cursor rather than an exception.
        assertEquals(0, db.searchVerses(1, 1, "exemplo (").getCount());

        // The least-sent blessings come first: ten calls show each of the ten once.
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < 10; i++) {
            // Each blessing is five strings. Element 4 is the text, which contains elements 3, 2
            // and 0 as "name chapter:verse". Elements 1, 2 and 0 together tell the verses apart.
            ArrayList<String> verse = db.getRandomBlessing();
            assertEquals(5, verse.size());
            assertTrue(verse.get(4).contains(verse.get(3) + " " + verse.get(2) + ":" + verse.get(0)));
            shown.add(verse.get(1) + "/" + verse.get(2) + "/" + verse.get(0));
        }
        // Ten distinct results from ten calls match the ten rows that the last test counts in
        // bless.
        assertEquals(10, shown.size());
    }

    @Test
    public void firstRunCopiesAndExistingFileGetsBlessUpgrade() throws Exception {
        // The first open copies the file and sets isUpgraded.
        openDatabase();
        assertTrue(prefs.getBoolean("isUpgraded", false));
        restart();

        // An older file without the bless table, from a version before the upgrade.
        SQLiteDatabase old = SQLiteDatabase.openDatabase(DB, null, SQLiteDatabase.OPEN_READWRITE);
        // Dropping bless and setting bis on row 1 make the file look older and give it a bookmark
        // that survives only if the file is kept rather than copied over.
        old.execSQL("DROP TABLE bless");
        old.execSQL("UPDATE versiculos SET bis = 1 WHERE _id = 1");
        old.close();
        // Reopening keeps the existing file, as bookmark "1" shows below, and refills bless with
        // its ten rows.
        BibleDatabaseHelper db = openDatabase();
        SQLiteDatabase file = SQLiteDatabase.openDatabase(DB, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor bless = file.rawQuery("SELECT count(*) FROM bless", null)) {
            bless.moveToFirst();
            assertEquals(10, bless.getInt(0));
        }
        file.close();
        assertTrue(prefs.getBoolean("isUpgraded", false));
        assertTrue(db.isVerseBookmarked("1"));
        assertEquals(5, db.getRandomBlessing().size());
    }
}
