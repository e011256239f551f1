// Stand-in for a type of the Play Billing library's shaded protobuf-lite, missing from the tree; only what l1 uses:
// the empty extension registry.
package com.google.android.gms.internal.play_billing;

class p0_2 {
    static final p0_2 c = new p0_2();
}
