/*
 * Content provider that serves book cursors to the home grid. query picks a range of book ids from
 * the URI and asks the shared helper for it. The split between testaments comes from the string
 * resource nindignContinu, parsed as the last Old Testament id on every query. Writes throw
 * UnsupportedOperationException, and getType returns null.
 */
package biblia.de.estudos.com.explicacoes.recebeisaque;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import biblia.de.estudos.com.explicacoes.R;

import w1.BibleDatabaseHelper;

/**
 * The books of the home grid: all of them, the Old Testament (ids 1 to nindignContinu) and the
 * New Testament (the rest). Read only.
 */
public class AguardEscanda extends ContentProvider {

    private static final String AUTHORITY = "biblia.de.estudos.com.explicacoes.livros";
    /**
     * Set when the system creates the provider; getInstance returns null before that.
     */
    private static AguardEscanda instance;

    // The home screen compares its current tab with these by reference.
    public static final Uri allBooksUri = Uri.parse("content://" + AUTHORITY + "/todos");
    public static final Uri oldTestamentUri = Uri.parse("content://" + AUTHORITY + "/antigo");
    public static final Uri newTestamentUri = Uri.parse("content://" + AUTHORITY + "/novo");

    public static AguardEscanda getInstance() {
        return instance;
    }

    @Override
    public boolean onCreate() {
        instance = this;
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final BibleDatabaseHelper db = BibleDatabaseHelper.getInstance(getContext());
        // parseInt throws NumberFormatException if the resource does not hold a plain integer.
        final int lastOldBook = Integer.parseInt(getContext().getString(R.string.nindignContinu));
        // URIs are matched with equals here, and any URI other than the two testament ones,
        // allBooksUri included, returns every book. If the resource held 39, the old range would
        // be ids 1 to 39 and the new one 40 upward, with Integer.MAX_VALUE leaving the top open.
        if (uri.equals(oldTestamentUri)) return db.getBookCursor(1, lastOldBook);
        if (uri.equals(newTestamentUri)) return db.getBookCursor(lastOldBook + 1, Integer.MAX_VALUE);
        return db.getBookCursor(1, Integer.MAX_VALUE);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
