/*
 * A Runnable whose run method does nothing when called.
 */
package com.ralrovex.common;

class NoOpRunnable implements Runnable {
	@Override
	public void run() {
	}
}
