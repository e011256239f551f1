// Stand-in for a type of the Play Billing library's shaded protobuf-lite, missing from the tree; only what l1 uses:
// a byte string held in an array, equal to another with the same bytes.
package com.google.android.gms.internal.play_billing;

import java.util.Arrays;

final class y_2 extends c0_2 {
    final byte[] e;

    y_2(byte[] e) {
        this.e = e;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof y_2 && Arrays.equals(e, ((y_2) o).e);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(e);
    }
}
