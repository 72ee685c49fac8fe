/*
 * initialize starts the database work, and openHome polls the shared databaseReady flag on the
 * main thread every 100 ms. Once the flag is set, it starts the home screen and finishes this one.
 * Removing the callback in onDestroy stops a pending poll from starting the home screen after this
 * screen is gone.
 */
package biblia.de.estudos.com.explicacoes;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import w1.BibleDatabaseHelper;

/**
 * The launcher's start screen: copies or upgrades the bundled database, waits until it is ready,
 * then opens the home screen as a counted launch ("Ref" = "Splash").
 */
public class SplashActivity extends AppCompatActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable openHome = new Runnable() {
        @Override
        public void run() {
            if (!PorquMesmos.databaseReady) {
                // The poll has no limit: it repeats until the flag is set or the screen is
                // destroyed.
                handler.postDelayed(this, 100);
                return;
            }
            startActivity(new Intent(SplashActivity.this, SinagoVestib.class).putExtra("Ref", "Splash"));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BibleDatabaseHelper.getInstance(getApplicationContext()).initialize();
        handler.post(openHome);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(openHome);
    }
}
