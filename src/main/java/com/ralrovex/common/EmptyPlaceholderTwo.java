/*
 * Holds no fields or methods; it is an empty final class.
 */
package com.ralrovex.common;

public final class EmptyPlaceholderTwo {
}
