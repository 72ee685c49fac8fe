/*
 * Base for the app's screens. onCreate fills the shared fields: this context, the AppHelper and
 * AnalyticsTracker singletons and the BiblePreferences store. Subclasses may use these fields only
 * after calling super.onCreate.
 */
package biblia.de.estudos.com.explicacoes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import biblia.de.estudos.com.explicacoes.recebeisaque.AnalyticsTracker;
import biblia.de.estudos.com.explicacoes.recebeisaque.AppHelper;

public class BaseActivity extends AppCompatActivity {

    protected Context context;
    protected SharedPreferences prefs;
    protected AppHelper appHelper;
    protected AnalyticsTracker analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        appHelper = AppHelper.INSTANCE;
        analytics = AnalyticsTracker.INSTANCE;
        prefs = appHelper.getPreferences(this);
    }

    // A screen of an app that the exit dialog closed closes itself too.
    @Override
    protected void onResume() {
        super.onResume();
        // shouldFinish reads appActive with a default of true, so a first run with empty
        // preferences keeps the screen open.
        if (appHelper.shouldFinish(this))
            finish();
    }
}
