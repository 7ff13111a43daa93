/*
 * Caches whether one in-app product is owned, as a boolean keyed by its product ID in the
 * "purchases" preferences, and asks Google Play Billing only when no such key exists. A check
 * either answers at once from the stored boolean, or connects the billing client, queries in-app
 * purchases, stores the result and hands it to the callback through the activity's UI thread.
 * Removing the key makes the next check go online again.
 */
package tellalio.me.roguesoul2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

public class BillingManager {

    //  ANSWER OF A PURCHASE CHECK, ON THE MAIN THREAD
    public interface PurchaseStatusCallback {
        void onPurchaseStatusChecked(boolean purchased);
    }

    //  PRIVATE OBJECTS
    private final Activity activity;
    private final String productId;
    /**
     * Holds one boolean per product ID; a missing key means not checked yet, which differs from a
     * stored false.
     */
    private final SharedPreferences preferences;
    private final BillingClient billingClient;

    public BillingManager(Activity activity, String productId) {
        this.activity = activity;
        this.productId = productId;
        preferences = activity.getSharedPreferences("purchases", Context.MODE_PRIVATE);
        // The app starts no purchase, so purchase updates need no handling
        billingClient = BillingClient.newBuilder(activity)
                .setListener((billingResult, purchases) -> {
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    //  ANSWER THE STORED STATUS, ELSE ASK PLAY BILLING AND STORE ITS ANSWER
    public void checkPurchaseStatusOnlineIfNecessary(PurchaseStatusCallback callback) {
        // contains is tested rather than reading getBoolean alone, so a stored false is answered
        // from storage instead of going online.
        if (preferences.contains(productId)) {
            // Here the callback runs on the caller's thread, unlike the online path, which always
            // goes through answer().
            callback.onPurchaseStatusChecked(preferences.getBoolean(productId, false));
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A failed setup answers false but stores nothing, so the next check connects and
                // queries again.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    answer(callback, false);
                    return;
                }
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP).build();
                billingClient.queryPurchasesAsync(params, (result, purchases) -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        answer(callback, false);
                        return;
                    }
                    // ORs over every returned purchase: true if any one is PURCHASED and lists
                    // this product, so a PENDING purchase counts as false and an empty list gives
                    // false.
                    boolean purchased = false;
                    for (Purchase purchase : purchases) {
                        purchased |= purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                && purchase.getProducts().contains(productId);
                    }
                    // Only a successful query is stored; apply() updates the in-memory value at
                    // once, so a later contains sees it before the disk write ends.
                    preferences.edit().putBoolean(productId, purchased).apply();
                    answer(callback, purchased);
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next check connects again
            }
        });
    }

    //  FORGET THE STORED STATUS, SO THE NEXT CHECK GOES ONLINE
    public void removePurchaseToPreferences() {
        preferences.edit().remove(productId).apply();
    }

    private void answer(PurchaseStatusCallback callback, boolean purchased) {
        // runOnUiThread runs the callback at once if already on the UI thread, otherwise posts it
        // there.
        activity.runOnUiThread(() -> callback.onPurchaseStatusChecked(purchased));
    }
}
