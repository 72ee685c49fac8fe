/*
 * Application that holds process-wide static state read and written by the screens and helpers:
 * the text key, readiness flags for the database and ads, the font style and a retry counter.
 * onCreate stores the instance for getInstance, which returns null until then.
 */
package biblia.de.estudos.com.explicacoes;

import android.app.Application;

public class PorquMesmos extends Application {

    private static PorquMesmos instance;

    // Key handed to AppHelper.decodeText, read from the preferences by BibleDatabaseHelper.
    public static String textKey = "DEFAULT";
    // Set once the bundled database is copied or upgraded; the start screen waits for it.
    public static boolean databaseReady;
    // Set when the ad network delivers an ad.
    public static boolean interstitialReady;
    /**
     * Same rule as interstitialReady, for the rewarded ad.
     */
    public static boolean rewardedReady;
    public static String fontStyle = "DEFAULT";
    // Retries of getRandomBlessing, counted over all calls.
    public static int blessRetries;

    public static PorquMesmos getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
