// Stand-in for a type of the Play Billing library's shaded protobuf-lite, missing from the tree; only what l1 uses:
// a message or its builder, which gives the message's default instance.
package com.google.android.gms.internal.play_billing;

interface h2 {
    g2 d();
}
