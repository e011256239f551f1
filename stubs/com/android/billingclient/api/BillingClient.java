// Stand-in for Play Billing's BillingClient (not served here): answers unpaid. Connection succeeds, the
// requested subscriptions have details, no purchase is returned and a purchase flow ends with the user
// cancelling. Only a test's own call to putPurchase puts a purchase into the store.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            if (listener == null || !pendingPurchases)
                throw new IllegalArgumentException("A listener and enablePendingPurchases are required.");
            return new BillingClient(listener);
        }
    }

    private static final List<Purchase> store = new ArrayList<>();
    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored in this stub; the Play library's client uses it to bind to the Play
     * Store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** The store holds only what a test puts here; nothing in the app calls this. */
    public static void putPurchase(Purchase purchase) {
        store.add(purchase);
    }

    public static void clearPurchases() {
        store.clear();
    }

    /**
     * Reports OK at once on the calling thread, unlike the Play library, which connects to the
     * Play Store and answers later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void endConnection() {
        connected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus)
            details.add(new SkuDetails(sku));
        responseListener.onSkuDetailsResponse(result(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), details);
    }

    /**
     * Shows no purchase screen: the listener hears USER_CANCELED with no purchases before OK is
     * returned, whereas the Play library waits for the user.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected)
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        if (!connected) {
            responseListener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<Purchase>());
            return;
        }
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>(store));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : store)
            if (purchase.getPurchaseToken().equals(params.purchaseToken))
                purchase.acknowledged = true;
        responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "Billing stand-in: " + responseCode);
    }
}
