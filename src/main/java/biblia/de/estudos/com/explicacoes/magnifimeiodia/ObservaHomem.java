/*
 * On opening, shows whether the billing client already reports the product as bought. The buy
 * button starts a purchase whose callback reports the outcome. Both paths go through showState,
 * which records adsRemoved when paid; AppHelper's ad loaders check that flag.
 */
package biblia.de.estudos.com.explicacoes.magnifimeiodia;

import android.os.Bundle;
import android.widget.TextView;

import biblia.de.estudos.com.explicacoes.BaseActivity;
import biblia.de.estudos.com.explicacoes.R;

import billing.BillingClient;

/**
 * Remove ads: offers the product named in the string resources (qenverVisto, its id; pacordaTorne,
 * its name) and asks the billing service. Only a purchase it confirms removes the ads.
 */
public class ObservaHomem extends BaseActivity {

    private TextView state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comprar_produto);
        final String product = getString(R.string.qenverVisto);
        ((TextView) findViewById(R.id.produto)).setText(R.string.pacordaTorne);
        state = findViewById(R.id.estado);
        showState(BillingClient.isPurchased(this, product), R.string.compra_pendente);
        findViewById(R.id.comprar).setOnClickListener(v ->
                BillingClient.purchase(this, product, paid -> showState(paid, R.string.compra_recusada)));
    }

    /**
     * unpaidText separates the two unpaid cases: pending when the screen opens, refused after a
     * purchase attempt. An unpaid result never clears an adsRemoved stored earlier.
     */
    private void showState(boolean paid, int unpaidText) {
        if (paid) prefs.edit().putBoolean("adsRemoved", true).apply();
        state.setText(paid ? R.string.compra_feita : unpaidText);
    }
}
