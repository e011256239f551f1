/*
 * Declares a final class with no members, so it holds no state.
 */
package com.ralrovex.common;

public final class EmptyHolder {
}
