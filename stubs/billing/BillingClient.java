/*
 * Every query and purchase answers with one static flag, set only by setPurchasedForTest, ignoring
 * context and product.
 */
package billing;

import android.content.Context;

/**
 * STAND-IN for the app store's billing service, which is not part of this project: it answers that
 * no product is bought and that a purchase does not go through. Only a test may say otherwise,
 * through its own call to setPurchasedForTest.
 */
public final class BillingClient {

    public interface Callback {
        void onResult(boolean purchased);
    }

    private static boolean purchased;

    private BillingClient() {
    }

    public static void setPurchasedForTest(boolean paid) {
        purchased = paid;
    }

    public static boolean isPurchased(Context context, String productId) {
        return purchased;
    }

    public static void purchase(Context context, String productId, Callback callback) {
        callback.onResult(purchased);
    }
}
