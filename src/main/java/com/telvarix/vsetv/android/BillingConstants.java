/*
 * Maps the store's integer purchase states and response codes to enums by ordinal, so each
 * constant's position must match the store's number.
 */
package com.telvarix.vsetv.android;

/**
 * The store's documented purchase states and response codes, in the order of their numbers.
 */
public final class BillingConstants {
    private BillingConstants() {
    }

    public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED;

        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = values();
            // An out-of-range number, such as -1 or 3, reads as CANCELED instead of throwing.
            return index < 0 || index >= values.length ? CANCELED : values[index];
        }
    }

    public enum ResponseCode {
        RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = values();
            // Unknown codes, for example 7 or -1, become RESULT_ERROR.
            return index < 0 || index >= values.length ? RESULT_ERROR : values[index];
        }
    }
}
