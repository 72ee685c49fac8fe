/*
 * Lists every note through the shared verse list, adding the note text and its date to each row.
 */
package biblia.de.estudos.com.explicacoes.magnifimeiodia;

import android.database.Cursor;

import w1.BibleDatabaseHelper;

/**
 * Every note with its verse and date (Menu › Notes).
 */
public class ExpirEnsinav extends ListaVersiculos {

    @Override
    protected Cursor loadVerses() {
        return db.getAllNotes();
    }

    @Override
    protected String[] rowColumns() {
        // Four columns fill all four ROW_VIEWS in order: reference, text, note and date. The book
        // id column still gets the full reference from the shared binder.
        return new String[] {BibleDatabaseHelper.C_BOOK_ID, BibleDatabaseHelper.C_VERSE_TEXT, "notas", BibleDatabaseHelper.C_DATE};
    }
}
