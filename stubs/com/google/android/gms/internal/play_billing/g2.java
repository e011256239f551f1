// Stand-in for a type of the Play Billing library's shaded protobuf-lite, missing from the tree; only what l1 uses:
// a message, with its serialized size and its bytes.
package com.google.android.gms.internal.play_billing;

interface g2 extends h2 {
    int a();

    c0_2 b();
}
