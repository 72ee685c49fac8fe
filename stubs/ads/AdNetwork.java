package ads;

import android.content.Context;

/**
 * STAND-IN for the ad network's SDK, which is not part of this project: it delivers no ad. Every
 * request is answered at once with "not filled", so the app runs as it does when no ad is to be had.
 */
public final class AdNetwork {

    public interface Callback {
        void onResult(boolean filled);
    }

    private AdNetwork() {
    }

    public static void load(Context context, String format, Callback callback) {
        callback.onResult(false);
    }
}
