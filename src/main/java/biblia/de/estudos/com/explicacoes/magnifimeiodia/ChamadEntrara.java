/*
 * Shows a book's chapters in a grid and, when one is tapped, that chapter's verses in a list. The
 * chapter cursor is bound at creation, while the verse adapter starts with no cursor and gets a
 * new one on every tap. The helper is acquired in onCreate and released in onDestroy, after both
 * adapters have dropped their cursors.
 */
package biblia.de.estudos.com.explicacoes.magnifimeiodia;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import biblia.de.estudos.com.explicacoes.BaseActivity;
import biblia.de.estudos.com.explicacoes.R;

import w1.BibleDatabaseHelper;

/**
 * A book ("Book" = its _id, "BookName"): its chapters, and the verses of the chapter chosen.
 */
public class ChamadEntrara extends BaseActivity {

    private BibleDatabaseHelper db;
    private int book;
    private SimpleCursorAdapter chapters;
    private SimpleCursorAdapter verses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ler_livro);
        // A missing "Book" extra falls back to book 1.
        book = getIntent().getIntExtra("Book", 1);
        setTitle(getIntent().getStringExtra("BookName"));
        db = BibleDatabaseHelper.getInstance(getApplicationContext());
        db.acquire();

        chapters = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, db.getChapterList(book),
                new String[] {BibleDatabaseHelper.C_VERSE_CHAPTER}, new int[] {android.R.id.text1}, 0);
        final GridView chapterGrid = findViewById(R.id.capitulos);
        chapterGrid.setAdapter(chapters);
        verses = new SimpleCursorAdapter(this, R.layout.linha_versiculo, null,
                new String[] {BibleDatabaseHelper.C_NUM, BibleDatabaseHelper.C_VERSE_TEXT},
                new int[] {R.id.referencia, R.id.texto}, 0);
        ((ListView) findViewById(R.id.versiculos)).setAdapter(verses);

        chapterGrid.setOnItemClickListener((parent, view, position, id) -> {
            // The grid's items are the chapter cursor itself, moved to the tapped row, so the
            // chapter number is read straight from it.
            final Cursor chapter = (Cursor) parent.getItemAtPosition(position);
            // changeCursor closes the previous chapter's verse cursor, so only one verse cursor
            // stays open however many chapters are tapped.
            verses.changeCursor(db.getChapterVerses(book,
                    chapter.getInt(chapter.getColumnIndexOrThrow(BibleDatabaseHelper.C_VERSE_CHAPTER))));
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // changeCursor(null) closes the cursor each adapter holds before release gives up this
        // screen's hold on the helper.
        chapters.changeCursor(null);
        verses.changeCursor(null);
        db.release();
    }
}
