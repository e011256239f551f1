/*
 * An empty final class with no fields and no methods.
 */
package com.ralrovex.common;

public final class Placeholder {
}
