/*
 * Binds cursor columns to views like SimpleCursorAdapter, but hands every bound text through
 * AppHelper.decodeText with the key PorquMesmos.textKey holds, so every text column is passed
 * through, not only the book name.
 */
package adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import biblia.de.estudos.com.explicacoes.PorquMesmos;
import biblia.de.estudos.com.explicacoes.recebeisaque.AppHelper;

/**
 * The home grid's books: each book name goes through AppHelper.decodeText before it is shown.
 */
public class BookCursorAdapter extends SimpleCursorAdapter {

    public interface Listener {
    }

    public BookCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public void setViewText(TextView v, String text) {
        // The key is read each time a row is bound, so a key changed after the adapter is built
        // applies to rows bound afterwards.
        super.setViewText(v, AppHelper.INSTANCE.decodeText(text, PorquMesmos.textKey));
    }
}
