package com.calsalor;

/**
 * Constants of in-app billing: the answers the store gives to a request and the states a
 * purchase can end in.
 */
public class Consts {

    /** The states a purchase can be in, in the order of the store's numeric codes. */
    public enum PurchaseState {
        // Paid for.
        PURCHASED,
        // Not paid: the purchase was cancelled or the charge failed.
        CANCELED,
        // Paid for and refunded afterwards.
        REFUNDED;

        /** Maps the store's numeric code to a state; an unknown code counts as CANCELED. */
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = PurchaseState.values();
            if (index < 0 || index >= values.length) {
                return CANCELED;
            }
            return values[index];
        }
    }

    /** The answers the store gives to a request, in the order of the store's numeric codes. */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /** Maps the store's numeric code to a response; an unknown code counts as RESULT_ERROR. */
        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = ResponseCode.values();
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }
}
