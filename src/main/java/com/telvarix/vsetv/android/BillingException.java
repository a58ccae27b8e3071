/*
 * Checked exception for billing failures, with or without a message.
 */
package com.telvarix.vsetv.android;

public final class BillingException extends Exception {
	public BillingException() {
	}

	public BillingException(String str) {
		super(str);
	}
}
