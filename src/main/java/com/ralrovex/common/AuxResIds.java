package com.ralrovex.common;

/** Resource ids of the common module. */
public final class AuxResIds {

    /**
     * Compile-time constants are inlined into callers, so changing one needs those recompiled.
     */
    public static final int FIRST = 2131427328;
    public static final int SECOND = 2131427329;
}
