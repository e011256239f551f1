package com.ralrovex.common;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The app's subscriptions: the launcher activity creates and connects it in onCreate. The last
 * known entitlement of each subscription is kept in the app's settings, so it stands while Play
 * cannot be reached; a refresh that no longer returns a subscription stores it as not purchased.
 */
public class RalrovexBillingManager extends InAppBillingManager {
    static final String[] SUBSCRIPTION_IDS = {"subscription"};

    private final SharedPreferences settings;

    public RalrovexBillingManager(Activity activity) {
        super(activity, activity.getString(R.string.billingPublicKey));
        settings = activity.getSharedPreferences("ralrovex_app_settings", 0);
        setSubscriptionIds(SUBSCRIPTION_IDS);
    }

    @Override
    public boolean readStoredEntitlement(String id) {
        return settings.getBoolean("entitlement_" + id, false);
    }

    @Override
    public void onEntitlementGranted(String id, boolean autoRenewing) {
        settings.edit().putBoolean("entitlement_" + id, true).apply();
    }

    @Override
    public void onEntitlementRevoked(String id) {
        entitlements.put(id, false);
        settings.edit().putBoolean("entitlement_" + id, false).apply();
    }

    @Override
    public void onPurchasesRefreshed() {
        SharedPreferences.Editor e = settings.edit();
        for (Map.Entry<String, Boolean> entitlement : entitlements.entrySet())
            e.putBoolean("entitlement_" + entitlement.getKey(), entitlement.getValue());
        e.apply();
    }

    /** The stored entitlements stand until Play answers again. */
    @Override
    public void onRefreshError(int responseCode) {
    }

    /** A granted purchase has already been stored by onEntitlementGranted. */
    @Override
    public void onPurchaseResult(String productId, boolean purchased) {
    }
}
