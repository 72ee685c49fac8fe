/*
 * Shows a single verse in white on a coloured background, using the verse row layout as the
 * screen. With "from" set to "daily", every field comes from the intent extras. Otherwise one
 * verse is drawn at random through the helper, which is acquired and released around that single
 * call.
 */
package biblia.de.estudos.com.explicacoes.magnifimeiodia;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import biblia.de.estudos.com.explicacoes.BaseActivity;
import biblia.de.estudos.com.explicacoes.R;

import java.util.ArrayList;

import w1.BibleDatabaseHelper;

/**
 * One verse on a background: today's verse from the extras ("from" = "daily"), or else a verse
 * drawn from the bless table.
 */
public class LivraraAguia extends BaseActivity {

    // Plain placeholder backgrounds, chosen by the daily verse's index ("imgBg").
    public static final int[] BACKGROUNDS = {0xFF3E5C76, 0xFF4F6B3A, 0xFF6B3A5C};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.linha_versiculo);
        final Intent intent = getIntent();
        String reference = "";
        String text = "";
        int background = 0;
        if ("daily".equals(intent.getStringExtra("from"))) {
            // Missing chapter or verse extras read as 0, and a missing book name is concatenated
            // as the text null.
            reference = intent.getStringExtra("b_name") + " " + intent.getIntExtra("c_number", 0) + ":"
                    + intent.getIntExtra("v_number", 0);
            text = intent.getStringExtra("v_text");
            background = intent.getIntExtra("imgBg", 0);
        } else {
            final BibleDatabaseHelper db = BibleDatabaseHelper.getInstance(getApplicationContext());
            db.acquire();
            // verse number, book _id, chapter, book name, text
            final ArrayList<String> verse = db.getRandomBlessing();
            db.release();
            // Any result other than a five-item list leaves the reference and text empty.
            if (verse.size() == 5) {
                // Rearranges the blessing fields into book name, then chapter:verse.
                reference = verse.get(3) + " " + verse.get(2) + ":" + verse.get(0);
                text = verse.get(4);
            }
        }
        final TextView referenceView = findViewById(R.id.referencia);
        final TextView textView = findViewById(R.id.texto);
        referenceView.setText(reference);
        textView.setText(text);
        referenceView.setTextColor(Color.WHITE);
        textView.setTextColor(Color.WHITE);
        // The index is taken modulo the table length, so an index past the end wraps round. The
        // random path keeps background 0 and so shows the first colour. getDailyVerse stores
        // indices from 0 to the table length minus one.
        findViewById(android.R.id.content).setBackgroundColor(BACKGROUNDS[background % BACKGROUNDS.length]);
    }
}
