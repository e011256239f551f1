// Stand-in for a type of the Play Billing library's shaded protobuf-lite, missing from the tree; only what l1 uses:
// the checked exception for bytes that are no valid message.
package com.google.android.gms.internal.play_billing;

class j1 extends Exception {
}
