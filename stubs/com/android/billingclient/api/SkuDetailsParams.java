// Stand-in for Play Billing's SkuDetailsParams (not served here): the product type and ids to look up.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    public static final class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        public Builder setSkusList(List<String> skus) {
            params.skus = new ArrayList<>(skus);
            return this;
        }

        /**
         * Builds even with the type or the list unset; the library's build() throws
         * IllegalArgumentException when either is missing.
         */
        public SkuDetailsParams build() {
            return params;
        }
    }

    String type;
    List<String> skus = new ArrayList<>();

    public static Builder newBuilder() {
        return new Builder();
    }
}
