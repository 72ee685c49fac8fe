/*
 * Base for screens that list verses from one cursor. A subclass supplies the cursor in loadVerses
 * and may widen rowColumns. onCreate acquires the shared helper before calling loadVerses, so
 * subclasses can query db there. onDestroy closes the cursor and releases the helper.
 */
package biblia.de.estudos.com.explicacoes.magnifimeiodia;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import biblia.de.estudos.com.explicacoes.BaseActivity;
import biblia.de.estudos.com.explicacoes.R;

import java.util.Arrays;

import w1.BibleDatabaseHelper;

/**
 * A list of verses, each row with its reference (book, chapter:verse) and text: the favourites,
 * notes and highlighted screens.
 */
public abstract class ListaVersiculos extends BaseActivity {

    /**
     * copyOf cuts these to the length of rowColumns, so with the default two columns only the
     * reference and text views are bound, and the note and date views stay as the layout leaves
     * them.
     */
    private static final int[] ROW_VIEWS = {R.id.referencia, R.id.texto, R.id.nota, R.id.data};

    protected BibleDatabaseHelper db;
    private SimpleCursorAdapter adapter;

    protected abstract Cursor loadVerses();

    // The cursor's columns shown in the row's views, in the order of ROW_VIEWS.
    protected String[] rowColumns() {
        return new String[] {BibleDatabaseHelper.C_BOOK_ID, BibleDatabaseHelper.C_VERSE_TEXT};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = BibleDatabaseHelper.getInstance(getApplicationContext());
        db.acquire();
        final String[] columns = rowColumns();
        adapter = new SimpleCursorAdapter(this, R.layout.linha_versiculo, loadVerses(), columns,
                Arrays.copyOf(ROW_VIEWS, columns.length), 0);
        // The binder handles only the book id column. It writes the book name, a space, then
        // chapter:verse from the same row; a row with chapter 3 and verse 16 shows the name
        // followed by 3:16. Returning false leaves every other column to the default text binding.
        // The cursor must carry the chapter and verse columns, or getColumnIndexOrThrow throws.
        adapter.setViewBinder((view, cursor, column) -> {
            if (!cursor.getColumnName(column).equals(BibleDatabaseHelper.C_BOOK_ID)) return false;
            ((TextView) view).setText(db.getBookNameById(cursor.getInt(column)) + " "
                    + cursor.getInt(cursor.getColumnIndexOrThrow(BibleDatabaseHelper.C_VERSE_CHAPTER)) + ":"
                    + cursor.getInt(cursor.getColumnIndexOrThrow(BibleDatabaseHelper.C_NUM)));
            return true;
        });
        // The list is built in code and set as the whole content view, so these screens need no
        // layout file of their own.
        final ListView list = new ListView(this);
        list.setAdapter(adapter);
        setContentView(list);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.changeCursor(null);
        db.release();
    }
}
