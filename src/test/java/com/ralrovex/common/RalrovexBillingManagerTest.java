/*
 * Checks that RalrovexBillingManager grants a subscription only from what the billing store
 * returns once connected. The BillingClient these tests build against starts empty unless a test
 * puts a purchase in it, and its purchase flow always ends with the user cancelling. The stored
 * "entitlement_subscription" flag in the app settings answers before connect and is cleared once
 * connect finds no matching purchase.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Base64;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RalrovexBillingManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    private final SharedPreferences settings = activity.getSharedPreferences("ralrovex_app_settings", 0);

    @After
    public void emptyStore() {
        // The purchase store is static and shared by every BillingClient, so a purchase put in by
        // one test would otherwise be seen by the next.
        BillingClient.clearPurchases();
    }

    @Test
    public void readsNotPurchasedAfterRefreshAndCancelledPurchaseFlow() {
        RalrovexBillingManager billing = new RalrovexBillingManager(activity);
        billing.connect();
        assertFalse(billing.isPurchased("subscription"));
        // buy reports true although the flow then ends cancelled, so the entitlement stays false.
        assertTrue(billing.buy("subscription"));
        assertFalse(billing.isPurchased("subscription"));
    }

    @Test
    public void purchaseWhoseSignatureDoesNotVerifyIsNotGranted() throws Exception {
        // The purchase is in the purchased state, but its signature does not verify, so it must be
        // refused even though the store returns it.
        BillingClient.putPurchase(new Purchase("{\"productIds\":[\"subscription\"],\"purchaseState\":1,\"purchaseToken\":\"t\"}",
                Base64.encodeToString(new byte[256], Base64.NO_WRAP)));
        RalrovexBillingManager billing = new RalrovexBillingManager(activity);
        billing.connect();
        assertFalse(billing.isPurchased("subscription"));
        // The default is true, so this passes only if false was actually written.
        assertFalse(settings.getBoolean("entitlement_subscription", true));
    }

    @Test
    public void refreshClearsStoredEntitlementTheStoreNoLongerReturns() {
        settings.edit().putBoolean("entitlement_subscription", true).commit();
        RalrovexBillingManager billing = new RalrovexBillingManager(activity);
        // Before connect, the stored flag alone answers true.
        assertTrue(billing.isPurchased("subscription"));
        billing.connect();
        assertFalse(billing.isPurchased("subscription"));
        assertFalse(settings.getBoolean("entitlement_subscription", true));
    }
}
