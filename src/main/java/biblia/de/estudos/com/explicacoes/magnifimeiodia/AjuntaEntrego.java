/*
 * Fills the shared verse list with bookmarked verses, using the default reference and text
 * columns.
 */
package biblia.de.estudos.com.explicacoes.magnifimeiodia;

import android.database.Cursor;

/**
 * The bookmarked verses (Menu › Favorites).
 */
public class AjuntaEntrego extends ListaVersiculos {

    @Override
    protected Cursor loadVerses() {
        return db.getBookmarkedVerses();
    }
}
