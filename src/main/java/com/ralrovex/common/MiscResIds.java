package com.ralrovex.common;

/** Resource ids of the common module. */
public final class MiscResIds {

    public static final int MISC = 2131624126;
}
