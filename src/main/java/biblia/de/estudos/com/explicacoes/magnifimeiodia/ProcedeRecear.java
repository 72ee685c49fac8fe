/*
 * Fills the shared verse list with highlighted verses, using the default reference and text
 * columns.
 */
package biblia.de.estudos.com.explicacoes.magnifimeiodia;

import android.database.Cursor;

/**
 * The highlighted verses (Menu › Highlighted).
 */
public class ProcedeRecear extends ListaVersiculos {

    @Override
    protected Cursor loadVerses() {
        return db.getMarkedVerses();
    }
}
