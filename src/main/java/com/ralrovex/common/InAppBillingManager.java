/*
 * Wraps a Play Billing client for subscriptions and keeps an in-memory map from product id to
 * entitlement flag, which subclasses read through isPurchased and learn about through the abstract
 * callbacks. The expected order is construction, then setSubscriptionIds, then connect. A
 * successful setup resets the backoff, loads subscription details into skuDetailsMap and refreshes
 * purchases. Each purchase in state PURCHASED is checked with an RSA signature over its original
 * JSON: verified ones mark their ids true, are reported through onEntitlementGranted and are
 * acknowledged if needed, while failed checks trigger onEntitlementRevoked. Failed setups and lost
 * connections reconnect with a doubling delay.
 */
package com.ralrovex.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages subscription purchases through the Play Billing client.
 * Purchases are verified against the given Base64 encoded RSA public key
 * before the matching entitlements are granted.
 */
public abstract class InAppBillingManager implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {
    /**
     * Static and bound to the main looper, so every instance's reconnect attempts run on the main
     * thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static String logTag = "RalrovexInAppShop";
    private final PublicKey publicKey;
    private BillingClient billingClient;
    private boolean connected = false;
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

    private List<String> subscriptionIds;
    /**
     * Starts negative; set to elapsedRealtime after a successful details query and back to this
     * negative value after any other response.
     */
    private long skuDetailsTimestamp = -4 * 60 * 60 * 1000; // 4 hour
    /**
     * Seeded from readStoredEntitlement in setSubscriptionIds, then overwritten by purchase
     * results; ids never put here read as not purchased.
     */
    protected Map<String, Boolean> entitlements = new HashMap<>();
    /**
     * Delay before the next reconnect attempt, doubled by scheduleReconnect up to 15 minutes and
     * reset to 1000 after a successful setup.
     */
    private long retryDelayMs = 1000;
    protected Activity activity;

    public InAppBillingManager(Activity activity, String base64PublicKey) {
        this.activity = activity;
        // The key is decoded eagerly, so malformed key bytes make the constructor throw
        // IllegalArgumentException instead of failing later during verification.
        publicKey = decodePublicKey(base64PublicKey);
    }

    /**
     * Expects Base64 of an X.509 encoded RSA public key; a missing RSA provider is rethrown
     * unchecked, and an invalid key spec is logged and rethrown as IllegalArgumentException.
     */
    private PublicKey decodePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e(logTag, "Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Verifies the Base64 signature against the bytes of getOriginalJson with SHA1withRSA and the
     * decoded key; decode, algorithm, key and signature exceptions are logged and return false, so
     * callers treat errors exactly like a mismatch.
     */
    private boolean verifySignature(Purchase purchase) {
        String signData = purchase.getOriginalJson();
        String signature = purchase.getSignature();

        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.e(logTag, "Base64 decoding failed.");
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(signData.getBytes());
            if (!sig.verify(signatureBytes)) {
                Log.e(logTag, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e(logTag, "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e(logTag, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e(logTag, "Signature exception.");
        }
        return false;
    }

    /**
     * subscriptions is the full list of known ids to reset; with null, as onPurchasesUpdated
     * passes, ids without a verified purchase keep their current value. Purchases in any state
     * other than PURCHASED are skipped and grant nothing.
     */
    private void handlePurchases(List<Purchase> purchaseList, List<String> subscriptions) {
        List<String> purchased = new ArrayList<>();
        if (purchaseList != null) {
            for (Purchase purchase : purchaseList) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (!verifySignature(purchase)) {
                        for (String id : purchase.getSkus()) {
                            onEntitlementRevoked(id);
                        }
                        continue;
                    }
                    for (String id : purchase.getSkus()) {
                        purchased.add(id);
                        entitlements.put(id, true);
                        onEntitlementGranted(id, purchase.isAutoRenewing());
                    }
                    // Only purchases not yet acknowledged are acknowledged, using the purchase
                    // token; the request is asynchronous and does not hold up the loop.
                    if (!purchase.isAcknowledged()) {
                        // need to acknowledge
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                billingResult.getResponseCode();
                            }
                        });
                    }
                }
            }
        } else {
            Log.d(logTag, "Empty purchase list.");
        }

        // Example: subscriptions [a, b], a verified purchase for a and a failed signature for b
        // gives a true, onEntitlementRevoked(b), and b set to false here because b never reached
        // purchased.
        if (subscriptions != null) {
            for (String id : subscriptions) {
                if (!purchased.contains(id)) {
                    entitlements.put(id, false);
                }
            }
        }
    }

    /**
     * Does nothing until setSubscriptionIds has supplied at least one id; the response arrives in
     * onSkuDetailsResponse because this object is the listener.
     */
    private void querySubscriptions() {
        if (subscriptionIds != null && !subscriptionIds.isEmpty()) {
            SkuDetailsParams skuDetailsParams =
                    SkuDetailsParams.newBuilder()
                            .setType("subs")
                            .setSkusList(subscriptionIds)
                            .build();
            billingClient.querySkuDetailsAsync(skuDetailsParams, this);
        }
    }

    /**
     * Reuses the existing billingClient, so connect must have run. Successive delays are 1 s, 2 s,
     * 4 s, up to 512 s, then 900 s, since 1024000 ms exceeds the 900000 ms cap.
     */
    private void scheduleReconnect() {
        mainHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        billingClient.startConnection(InAppBillingManager.this);
                    }
                },
                retryDelayMs);

        // Double the delay for the next retry (exponential backoff)
        retryDelayMs = Math.min(retryDelayMs * 2, 1000 * 60 * 15); // Cap the maximum delay to 15 minutes
    }

    /**
     * Callback that notifies when a new list of purchases is available.
     * Reports the first product id of the update together with whether the purchase succeeded.
     *
     * @param billingResult The final results of the purchases.
     * @param purchases     The list of updated purchase objects. May be null if no purchases are returned.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Takes the first non-empty sku of the first purchase that has one; it stays null when
        // purchases is null or every id is empty, and is reported as is.
        String productId = null;

        if (purchases != null) {
            for (Purchase purchase : purchases) {
                for (String id : purchase.getSkus()) {
                    if (!id.isEmpty()) {
                        productId = id;
                        break;
                    }
                }
                if (productId != null) break;
            }
        }

        // True only for an OK response with a non-null list; it does not depend on whether
        // handlePurchases accepted the signatures, and every other response code reports false.
        boolean purchased = false;
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases != null) {
                    // Null subscriptions means this update can only grant entitlements; it sets no
                    // other id to false.
                    handlePurchases(purchases, null);
                    purchased = true;
                } else {
                    purchased = false;
                    Log.d(logTag, "Null Purchase List Returned from OK response!");
                }
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(logTag, "onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.");
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(logTag, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(logTag, "onPurchasesUpdated: The user already owns this item");
                break;
            default:
                Log.d(logTag, "BillingResult [" + billingResult.getResponseCode() + "]: " + billingResult.getDebugMessage());
        }

        // Called exactly once per update, whatever the response code.
        onPurchaseResult(productId, purchased);
    }

    /**
     * Callback that notifies when the initial billing request finishes.
     * On success the subscription details and purchases are queried, otherwise a reconnect is scheduled.
     *
     * @param billingResult The billing response code.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(logTag, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        // A failed setup only schedules a retry; connected is left as it was.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            scheduleReconnect();
        } else {
            // Resetting the delay makes a later disconnect start retrying again at one second.
            retryDelayMs = 1000;
            connected = true;
            querySubscriptions();
            refreshPurchases();
        }
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // A fresh map is swapped in whole, so an OK response with an empty list clears the
                // earlier details and launchPurchaseFlow then finds none.
                Map<String, SkuDetails> newSkuDetailsMap = new HashMap<>();
                Log.i(logTag, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                if (list == null || list.isEmpty()) {
                    Log.e(logTag, "onSkuDetailsResponse: " +
                            "Found null or empty SkuDetails. " +
                            "Check to see if the SKUs you requested are correctly published " +
                            "in the Google Play Console.");
                } else {
                    for (SkuDetails skuDetails : list) {
                        newSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
                    }
                }
                skuDetailsMap = newSkuDetailsMap;
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                Log.e(logTag, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(logTag, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            default:
                Log.wtf(logTag, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        }

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            skuDetailsTimestamp = SystemClock.elapsedRealtime();
        } else {
            skuDetailsTimestamp = (long) (-4 * 60 * 60 * 1e3); // 4 h
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Clearing the flag comes before the retry is scheduled; the same backoff as a failed
        // setup applies.
        connected = false;
        // Try to restart the connection after a delay.
        scheduleReconnect();
    }

    /**
     * The ids are wrapped, not copied, by Arrays.asList. Each id is seeded from storage so
     * isPurchased has a value before any query answers; call this before connect so the first
     * details query includes these ids.
     */
    public void setSubscriptionIds(String[] ids) {
        subscriptionIds = Arrays.asList(ids);
        for (int i = 0; i < ids.length; i++) {
            boolean entitlement = readStoredEntitlement(ids[i]);
            entitlements.put(ids[i], entitlement);
        }

    }

    /**
     * Each call builds a new client with pending purchases enabled and this object as the purchase
     * listener; the setup outcome arrives in onBillingSetupFinished.
     */
    public void connect() {
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);
    }


    public boolean isPurchased(String productId) {
        Boolean profitable = entitlements.get(productId);
        return profitable != null ? profitable : false;
    }

    /**
     * Needs details from a successful query; before that, or for an id the query did not return,
     * it logs and returns false. True only means the flow opened, and the outcome arrives later in
     * onPurchasesUpdated.
     */
    public boolean launchPurchaseFlow(String productId) {
        SkuDetails skuDetails = skuDetailsMap.get(productId);
        if (skuDetails != null) {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
            BillingResult responseCode = billingClient.launchBillingFlow(activity, billingFlowParams);
            if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) return true;
            else
                Log.e(logTag, "Billing failed: + " + responseCode.getDebugMessage());
        } else {
            Log.e(logTag, "SkuDetails not found for: " + productId);
        }
        return false;
    }

    /**
     * Requires connect to have created billingClient. On OK the full subscription list is passed,
     * so ids without a verified purchase become false before onPurchasesRefreshed; on failure,
     * entitlements stay unchanged and onRefreshError receives the code.
     */
    public void refreshPurchases() {
        billingClient.queryPurchasesAsync("subs", new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.e(logTag, "Problem getting subscriptions: " + billingResult.getDebugMessage());
                    onRefreshError(billingResult.getResponseCode());
                } else {

                    handlePurchases(list, subscriptionIds);
                    onPurchasesRefreshed();
                }
            }
        });
        // Logged right after the asynchronous request is issued, before any response.
        Log.d(logTag, "Refreshing purchases started.");
    }

    public abstract void onRefreshError(int responseCode);

    public abstract void onPurchasesRefreshed();

    /**
     * Supplies each id's starting value in setSubscriptionIds, before any purchase data is known.
     */
    public abstract boolean readStoredEntitlement(String id);


    public void endConnection() {
        billingClient.endConnection();
    }


    /**
     * Same result as launchPurchaseFlow.
     */
    public boolean buy(String productId) {
        return launchPurchaseFlow(productId);
    }

    public abstract void onPurchaseResult(String productId, boolean purchased);

    public abstract void onEntitlementGranted(String id, boolean autoRenewing);

    public abstract void onEntitlementRevoked(String id);
}
