// Stand-in for a type of the Play Billing library's shaded protobuf-lite, missing from the tree; only what l1 uses:
// an immutable byte string; b is the empty one.
package com.google.android.gms.internal.play_billing;

abstract class c0_2 {
    static final c0_2 b = new y_2(new byte[0]);
}
