/*
 * Single shared tracker that writes events and screen views to the device log at info level under
 * the tag Analytics; nothing is sent anywhere else.
 */
package biblia.de.estudos.com.explicacoes.recebeisaque;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Records each event and screen view to the device log.
 */
public class AnalyticsTracker {

    public static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private static final String TAG = "Analytics";

    /**
     * The context is not used. The three parts are joined with slashes: category home, action open
     * and label grid give "event home / open / grid".
     */
    public void logEvent(Context context, String category, String action, String label) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }

    public void logScreen(Activity activity, String screen) {
        // The line ends with the activity's simple class name in brackets.
        Log.i(TAG, "screen " + screen + " (" + activity.getClass().getSimpleName() + ")");
    }
}
