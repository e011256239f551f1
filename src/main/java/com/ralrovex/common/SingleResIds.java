package com.ralrovex.common;

/** Resource ids of the common module. */
public final class SingleResIds {

    /**
     * Compile-time constant, inlined into callers; changing it needs those recompiled.
     */
    public static final int SINGLE = 2131492864;
}
